package beldetia.calculator;

import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * A command of cxcalc, listed in <tt>/xjars/commands.properties</tt>: its
 * group, description and parameters, and its calculation on one molecule.
 */
public abstract class CalculatorCommand {

    /** @return the group under which the help lists the command */
    public abstract String getGroup();

    /** @return the description printed by the help of the command */
    public abstract String getDescription();

    /** @return the command line parameters of the command */
    public abstract CalculatorRunner.CalculatorParameter[] getParameters();

    /** @return whether the table output has a header and molecule ids */
    public boolean needHeader() {
        return true;
    }

    /**
     * Runs the command on a molecule.
     * @param mol the input molecule, not modified
     * @param params parameter long name to value, defaults filled in
     * @return the result
     * @throws Exception with a readable message if the command fails
     */
    public abstract CalculatorFormatter.FormattedResult run(Molecule mol, Properties params)
            throws Exception;
}
