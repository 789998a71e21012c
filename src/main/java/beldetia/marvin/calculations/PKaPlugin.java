package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;

import org.openscience.cdk.smarts.SmartsPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Acidic and basic pKa values of the ionizable atoms, from the table of
 * ionizable groups <tt>pka.txt</tt>. A result is the pKa of a site followed by
 * its atom number (1-based), e.g. <tt>4.76 (4)</tt>.
 */
public class PKaPlugin extends CalculatorPlugin {

    private static final List<String> TYPES = List.of("acidic", "basic"); //NOI18N
    private static final List<String[]> TABLE = Chem.table("pka.txt"); //NOI18N

    private final List<SmartsPattern> patterns = new ArrayList<>();
    private String[] types = {"acidic", "basic"}; //NOI18N
    private int precision = 2;
    private double[] acidic = new double[0];
    private double[] basic = new double[0];
    private final List<Integer> acidicSites = new ArrayList<>();
    private final List<Integer> basicSites = new ArrayList<>();

    /**
     * Creates the plugin with the groups of the table.
     */
    public PKaPlugin() {
        for (String[] row : TABLE) {
            patterns.add(Chem.pattern(row[2]));
        }
    }

    /**
     * @param params <tt>type</tt> (acidic, basic) and <tt>precision</tt>
     * @throws PluginException if a parameter is invalid
     */
    public void setParameters(Properties params) throws PluginException {
        types = Chem.types(params, "acidic,basic", TYPES); //NOI18N
        precision = (int) Chem.number(params, "precision", 2); //NOI18N
    }

    /**
     * Finds the ionizable atoms.
     * @return true
     * @throws PluginException if the molecule cannot be prepared
     */
    public boolean run() throws PluginException {
        int n = molecule.getAtomCount();
        int[] hit = Chem.firstMatches(patterns, Chem.prepare(molecule, false));
        acidic = new double[n];
        basic = new double[n];
        Arrays.fill(acidic, Double.NaN);
        Arrays.fill(basic, Double.NaN);
        acidicSites.clear();
        basicSites.clear();
        for (int i = 0; i < n; i++) {
            if (hit[i] >= 0) {
                String[] row = TABLE.get(hit[i]);
                boolean acid = "A".equals(row[0]); //NOI18N
                (acid ? acidic : basic)[i] = Double.parseDouble(row[1]);
                (acid ? acidicSites : basicSites).add(i);
            }
        }
        return true;
    }

    /**
     * @return the selected result types
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * @param type a result type
     * @return the number of sites of that type
     */
    public int getResultCount(Object type) {
        return sites(type).size();
    }

    /**
     * @param type a result type
     * @param index the site index
     * @return the pKa of the site
     */
    public Object getResult(Object type, int index) {
        int atom = sites(type).get(index);
        return "acidic".equals(type) ? acidic[atom] : basic[atom]; //NOI18N
    }

    /**
     * @param type a result type
     * @param index the site index
     * @param result the pKa
     * @return the pKa with the set precision and the atom number
     */
    public String getResultAsString(Object type, int index, Object result) {
        return Chem.format((Double) result, precision) + " (" + (sites(type).get(index) + 1) + ")"; //NOI18N
    }

    /**
     * @param index an atom index
     * @return the acidic pKa of the atom, else its basic pKa, else NaN
     */
    public Object getResult(int index) {
        return Double.isNaN(acidic[index]) ? basic[index] : acidic[index];
    }

    /**
     * @param atomIndex an atom index of the molecule of the last run
     * @return the acidic pKa of that atom, or NaN if it is not an acidic site
     */
    public double getAcidicPKa(int atomIndex) {
        return acidic[atomIndex];
    }

    /**
     * @param atomIndex an atom index of the molecule of the last run
     * @return the basic pKa of that atom, or NaN if it is not a basic site
     */
    public double getBasicPKa(int atomIndex) {
        return basic[atomIndex];
    }

    private List<Integer> sites(Object type) {
        return "acidic".equals(type) ? acidicSites : basicSites; //NOI18N
    }
}
