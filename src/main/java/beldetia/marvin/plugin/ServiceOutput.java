/*
 * Holds a header and a result that is turned into text once, at construction. setResult chooses
 * the rendering by the result's runtime type: a Molecule becomes SMILES, a nonzero Double two
 * decimals, a String array a space-joined line, and a FormattedResult array collects its strings
 * and molecules, then reuses the String array branch. Any other non-null value uses toString, and
 * a null result keeps the empty string. isOK is always true and getRemark always null.
 */
package beldetia.marvin.plugin;

import beldetia.calculator.CalculatorFormatter;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServiceOutput extends CalculatorPluginOutput {

    private String header = "";
    private String result = "";

    /**
     * Starts empty, so getResultMolecules returns an empty array unless a FormattedResult array
     * added molecules.
     */
    private List resultMolecules = new ArrayList();
    private String resultFormat;

    public ServiceOutput(String header, Object result) {
        setHeader(header);
        setResult(result);
    }


    protected void setHeader(String header) {
        this.header = header;
    }

    /**
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#getHeader()
     */
    public String getHeader() {
        return header;
    }

    protected void setResult(Object result) {

        if (result instanceof Molecule) {
            try {
                this.result = MolExporter.exportToFormat((Molecule)result, "smiles");
            } catch (Exception e) {
                // A failed conversion is stored as this message instead of being thrown.
                this.result = "This molecule cannot be converted to smiles.";
            }
        } else if ((result instanceof Double) && !(((Double)result).doubleValue() == 0.0)) {
            // Only a nonzero Double reaches here, e.g. 3.14159 becomes "3.14"; a zero Double skips
            // this branch and ends in the toString branch as "0.0".
            this.result = new DecimalFormat("0.00").format(result);
        }
        else if (result instanceof String[]) {
            String[] sets = (String[])result;
            // Elements are joined by single spaces, so {"a","b","c"} gives "a b c"; an empty array
            // throws at sets[0].
            this.result = sets[0];

            for (int i = 1; i < sets.length; i++) {
                this.result += " " + sets[i];
            }
        } else if (result instanceof CalculatorFormatter.FormattedResult[]) {
            CalculatorFormatter.FormattedResult[] formattedResults =
                (CalculatorFormatter.FormattedResult[])result;
            // The format is read from the first element only.
            this.resultFormat = formattedResults[0].getResultFormat();
            this.resultMolecules = new ArrayList();
            String[] resultSet = new String[formattedResults.length];

            for (int i = 0; i < resultSet.length; i++) {
                resultSet[i] = formattedResults[i].getResult();
                if (formattedResults[i].isMoleculeResult()) {
                    resultMolecules.addAll(Arrays.asList(formattedResults[i]
                            .getResultMolecules()));
                }
            }
            // Recursing with a String array joins the collected result strings through the branch
            // above.
            setResult(resultSet);
        }
        else if (result != null) {
            this.result = result.toString();
        }
    }

    public String getResult() {
        return result;
    }

    /**
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#getResult(beldetia.struc.Molecule)
     */
    public String getResult(Molecule inputMolecule) throws PluginException {
        return getResult();
    }

    /**
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#isOK()
     */
    public boolean isOK() {
        return true;
    }

    /**
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#getRemark()
     */
    public String getRemark() {
        return null;
    }

    /**
     *
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#getResultMolecule(beldetia.struc.Molecule)
     */
    public Molecule getResultMolecule(Molecule molecule) throws PluginException {
        // Returns the argument unchanged.
        return molecule;
    }

    /**
     *
     * @see beldetia.marvin.plugin.CalculatorPluginOutput#getResultMolecules(beldetia.struc.Molecule)
     */
    public Molecule[] getResultMolecules(Molecule molecule)
        throws PluginException {
        // The argument is ignored; the molecules collected in setResult are returned.
        return getResultMolecules();

    }

    public Molecule[] getResultMolecules() throws PluginException {
        return (Molecule[]) resultMolecules.toArray(new Molecule[0]);
    }

    public String getResultFormat() {
        return resultFormat;
    }
}
