package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

/**
 * Octanol/water distribution coefficient (logD) over a pH range, from the logP
 * and the pKa sites: logD = logP - log10(1 + sum 10^(pH - acidic pKa) +
 * sum 10^(basic pKa - pH)). One result type per pH.
 */
public class LogDPlugin extends CalculatorPlugin {

    private final LogPPlugin logPPlugin = new LogPPlugin();
    private final PKaPlugin pKaPlugin = new PKaPlugin();
    private Double[] pHs = range(0, 14, 1);
    private int precision = 2;

    /**
     * @param params <tt>lower</tt>, <tt>upper</tt>, <tt>step</tt> (the pH range)
     * and <tt>precision</tt>
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties params) throws PluginException {
        double step = Chem.number(params, "step", 1); //NOI18N
        if (step <= 0) {
            throw new PluginException("Invalid step: " + step);
        }
        pHs = range(Chem.number(params, "lower", 0), Chem.number(params, "upper", 14), step); //NOI18N
        precision = (int) Chem.number(params, "precision", 2); //NOI18N
    }

    private static Double[] range(double lower, double upper, double step) {
        int count = Math.max(0, (int) Math.floor((upper - lower) / step + 1e-9) + 1);
        Double[] values = new Double[count];
        for (int i = 0; i < count; i++) {
            values[i] = lower + i * step;
        }
        return values;
    }

    /**
     * Computes the logP and the pKa sites.
     * @return true
     * @throws PluginException if the molecule cannot be prepared
     */
    public boolean run() throws PluginException {
        logPPlugin.setMolecule(molecule);
        pKaPlugin.setMolecule(molecule);
        return logPPlugin.run() && pKaPlugin.run();
    }

    /**
     * @param pH a pH
     * @return the logD at that pH
     */
    private double logD(double pH) {
        double sum = 1;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            double acidic = pKaPlugin.getAcidicPKa(i);
            double basic = pKaPlugin.getBasicPKa(i);
            sum += (Double.isNaN(acidic) ? 0 : Math.pow(10, pH - acidic))
                    + (Double.isNaN(basic) ? 0 : Math.pow(10, basic - pH));
        }
        return logPPlugin.getLogP() - Math.log10(sum);
    }

    /**
     * @return the pH values of the range
     */
    public Object[] getResultTypes() {
        return pHs;
    }

    /**
     * @param type a pH
     * @return its column name
     */
    public String getTypeString(Object type) {
        return "logD(pH=" + Chem.format((Double) type, 2) + ")"; //NOI18N
    }

    /**
     * @param type a pH
     * @return 1
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * @param type a pH
     * @param index not used
     * @return the logD at that pH
     */
    public Object getResult(Object type, int index) {
        return logD((Double) type);
    }

    /**
     * @param type a pH
     * @param index not used
     * @param result the logD
     * @return the number with the set precision
     */
    public String getResultAsString(Object type, int index, Object result) {
        return Chem.format((Double) result, precision);
    }

    /**
     * @param index not used
     * @return the logD at pH 7.4
     */
    public Object getResult(int index) {
        return logD(7.4);
    }
}
