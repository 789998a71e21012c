package beldetia.calculator;

import beldetia.struc.Molecule;

/**
 * Formats command results.
 */
public class CalculatorFormatter {

    /** A formatted result of a command on one molecule. */
    public static class FormattedResult {
        /** @return result text */
        public String getResult() {
            return null;
        }

        /** @return molecule format */
        public String getResultFormat() {
            return null;
        }

        /** @return whether the result is molecules */
        public boolean isMoleculeResult() {
            return false;
        }

        /** @return the result molecules */
        public Molecule[] getResultMolecules() {
            return null;
        }
    }
}
