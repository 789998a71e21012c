package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Octanol/water partition coefficient (logP) as the sum of the Wildman-Crippen
 * atom contributions (table <tt>crippen.txt</tt>). The contributions of the
 * implicit hydrogens are added to their heavy atom.
 */
public class LogPPlugin extends CalculatorPlugin {

    private static final List<String> TYPES = List.of("increments", "logP"); //NOI18N
    private static final List<String[]> TABLE = Chem.table("crippen.txt"); //NOI18N

    private final List<SmartsPattern> patterns = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();
    private String[] types = {"logP"}; //NOI18N
    private int precision = 2;
    private double[] increments;
    private double logP;

    /**
     * Creates the plugin with the atom types of the table.
     */
    public LogPPlugin() {
        for (String[] row : TABLE) {
            for (int i = 2; i < row.length; i++) {
                patterns.add(Chem.pattern(row[i]));
                values.add(Double.valueOf(row[1]));
            }
        }
    }

    /**
     * @param params <tt>type</tt> (increments, logP) and <tt>precision</tt>
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties params) throws PluginException {
        types = Chem.types(params, "logP", TYPES); //NOI18N
        precision = (int) Chem.number(params, "precision", 2); //NOI18N
    }

    /**
     * Computes the atom increments and their sum.
     * @return true
     * @throws PluginException if the molecule cannot be prepared
     */
    public boolean run() throws PluginException {
        int n = molecule.getAtomCount();
        IAtomContainer ac = Chem.prepare(molecule, true);
        int[] hit = Chem.firstMatches(patterns, ac);
        increments = new double[n];
        logP = 0;
        for (int i = 0; i < hit.length; i++) {
            double value = hit[i] < 0 ? 0 : values.get(hit[i]);
            int target = i;
            if (i >= n) {
                IAtom heavy = ac.getConnectedAtomsList(ac.getAtom(i)).get(0);
                target = ac.indexOf(heavy);
            }
            increments[target] += value;
            logP += value;
        }
        return true;
    }

    /**
     * @return the logP of the last run
     */
    double getLogP() {
        return logP;
    }

    /**
     * @return the selected result types
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * @param type a result type
     * @return the atom count for increments, 1 for logP
     */
    public int getResultCount(Object type) {
        return "increments".equals(type) ? increments.length : 1; //NOI18N
    }

    /**
     * @param type a result type
     * @param index the atom index for increments
     * @return the increment of the atom, or the logP
     */
    public Object getResult(Object type, int index) {
        return "increments".equals(type) ? increments[index] : logP; //NOI18N
    }

    /**
     * @param type a result type
     * @param index the result index
     * @param result the result
     * @return the number with the set precision
     */
    public String getResultAsString(Object type, int index, Object result) {
        return Chem.format((Double) result, precision);
    }

    /**
     * @param index not used
     * @return the logP
     */
    public Object getResult(int index) {
        return logP;
    }

    /**
     * @return true: the results are cached per worker
     */
    public boolean canRepeat() {
        return true;
    }
}
