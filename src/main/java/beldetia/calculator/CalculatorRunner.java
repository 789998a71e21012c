package beldetia.calculator;

import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists and runs the commands.
 */
public class CalculatorRunner {

    /** @return command name to class */
    public static Map getAllCommands() {
        return new HashMap();
    }

    /** @return group name to the list of its command names */
    public static Map getCommandGroups() {
        return new HashMap();
    }

    /** @param c class @param name name @return parameters */
    public static CalculatorParameter[] getAllParameter(Class c, String name) {
        return new CalculatorParameter[0];
    }

    /** @param c class @param name name @return help */
    public static String getHelpText(Class c, String name) {
        return "";
    }

    /** @param key key @param value value */
    public void setParameter(String key, String value) {
    }

    /** @param name name @param c class @return header */
    public String getHeader(String name, Class c) {
        return "";
    }

    /**
     * @param name name @param c class @param logger logger @param mols molecules
     * @return results
     * @throws Exception on failure
     */
    public Object runCommand(String name, Class c, CalculatorLogger logger, Molecule[] mols) throws Exception {
        return null;
    }

    /** @return whether a header and id are written */
    public boolean needHeader() {
        return true;
    }

    /** A command line parameter of a command. */
    public static class CalculatorParameter {
        /** @return long name */
        public String getName() {
            return null;
        }

        /** @return short name */
        public String getShortname() {
            return null;
        }

        /** @return 2 for an option with a value, below 2 for a switch */
        public int getParameterCount() {
            return 2;
        }
    }
}
