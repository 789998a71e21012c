package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * Access to the results of one calculation on one molecule.
 */
public interface CalculatorResultAccess {

    /** @return the header of the results */
    String getHeader();

    /**
     * @param inputMolecule the input molecule
     * @return the result string
     * @throws PluginException if the result cannot be given
     */
    String getResult(Molecule inputMolecule) throws PluginException;

    /**
     * @param inputMolecule the input molecule
     * @return the result molecule, or null
     * @throws PluginException if the result cannot be given
     */
    Molecule getResultMolecule(Molecule inputMolecule) throws PluginException;

    /**
     * @param inputMolecule the input molecule
     * @return the result molecules, or null
     * @throws PluginException if the result cannot be given
     */
    Molecule[] getResultMolecules(Molecule inputMolecule) throws PluginException;

    /** @return the message of the calculation */
    String getResultMessage();

    /** @return the remark of the calculation, or null */
    String getRemark();

    /** @return the error of the calculation, or null */
    Throwable getThrowable();

    /** @return whether the calculation succeeded */
    boolean isOK();
}
