package beldetia.calculator;

import beldetia.struc.Molecule;

/**
 * Formats command results.
 */
public class CalculatorFormatter {

    /** A formatted result of a command on one molecule. */
    public static class FormattedResult {
        private final String result;
        private final String format;
        private final Molecule[] molecules;

        /**
         * @param result text, empty for a molecule result @param format molecule format
         * @param molecules result molecules, or null
         */
        public FormattedResult(String result, String format, Molecule[] molecules) {
            this.result = result;
            this.format = format;
            this.molecules = molecules;
        }

        /** @return result text */
        public String getResult() {
            return result;
        }

        /** @return molecule format */
        public String getResultFormat() {
            return format;
        }

        /** @return whether the result is molecules */
        public boolean isMoleculeResult() {
            return molecules != null;
        }

        /** @return the result molecules */
        public Molecule[] getResultMolecules() {
            return molecules;
        }
    }
}
