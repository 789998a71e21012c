package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * The implementation of the CalculatorResultAccess interface that caches
 * the results general enough to fullfill the requirements of a CalculatorPluginOutput.<br>
 * Currently supported results include:<br>
 * <ul><li>String header</li>
 * <li>String result</li>
 * <li>Molecule result</li>
 * <li>Molecule[] result</li>
 * <li>String result message</li>
 * <li>String remark</li>
 * <li>Throwable cached exception</li>
 * <li>boolean success true or false</li></ul>
 * <p>These results has to be set during the construction and are returned
 * in the getter methods.</p>
 *
 */
public class CalculatorPluginCachedResults implements CalculatorResultAccess {

    /**
     * Every field is set once by the constructor and has no setter, so the instance returns the
     * same references for its whole life.
     */
    private String header = null;
    private String result = null;
    private Molecule[] resultMolecules = null;
    private Molecule resultMolecule = null;
    private String resultMessage = null;
    private String remark = null;
    private Throwable throwable = null;
    private boolean ok = true;

    /**
     * Creates the cached result with all results
     */
    public CalculatorPluginCachedResults(String header,
            String result,
            Molecule[] resultMolecules,
            Molecule resultMolecule,
            String resultMessage,
            String remark,
            Throwable throwable,
            boolean ok) {
        this.header = header;
        this.result = result;
        this.resultMolecules = resultMolecules;
        this.resultMolecule = resultMolecule;
        this.resultMessage = resultMessage;
        this.remark = remark;
        this.throwable = throwable;
        this.ok = ok;
    }

    public String getHeader() {
        return header;
    }

    /**
     * The input molecule is ignored. Every molecule gets the same cached value, and the array
     * below is returned as it was passed in.
     */
    public String getResult(Molecule inputMolecule) throws PluginException {
        return result;
    }

    public Molecule getResultMolecule(Molecule inputMolecule) throws PluginException {
        return resultMolecule;
    }

    public Molecule[] getResultMolecules(Molecule inputMolecule) throws PluginException {
        return resultMolecules;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getRemark() {
        return remark;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean isOK() {
        return ok;
    }
}
