package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;

/**
 * Acidic and basic pKa values of the ionizable atoms.
 */
public class PKaPlugin extends CalculatorPlugin {

    public boolean run() {
        return true;
    }

    public Object[] getResultTypes() {
        return new Object[0];
    }

    public int getResultCount(Object type) {
        return 0;
    }

    public Object getResult(Object type, int index) {
        return null;
    }

    /**
     * @param atomIndex an atom index of the molecule of the last run
     * @return the acidic pKa of that atom, or NaN if it is not an acidic site
     */
    public double getAcidicPKa(int atomIndex) {
        return Double.NaN;
    }

    /**
     * @param atomIndex an atom index of the molecule of the last run
     * @return the basic pKa of that atom, or NaN if it is not a basic site
     */
    public double getBasicPKa(int atomIndex) {
        return Double.NaN;
    }
}
