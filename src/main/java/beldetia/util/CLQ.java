package beldetia.util;

/**
 * Command-line query over one argument list. Each lookup finds an option by
 * its short or long name and marks its tokens used; the tokens that no
 * lookup used are returned one by one by {@link #notUsed()}.
 */
public class CLQ {

    private final String[] args;
    private final boolean[] used;

    /**
     * Creates a query over the arguments.
     * @param args the arguments
     * @param name the name of the program for messages, may be null
     */
    public CLQ(String[] args, String name) {
        this.args = args;
        this.used = new boolean[args.length];
    }

    /**
     * Looks up an option.
     * @param shortName the short name, e.g. "-p"
     * @param longName the long name, e.g. "--precision"
     * @param count 2 for an option with one value, 1 for a flag
     * @param required not used
     * @param multiple not used
     * @return the parameter, or null when the option is absent
     * @throws ArgumentException if the value of a valued option is missing
     */
    public Parameter lookup(String shortName, String longName, int count,
            boolean required, boolean multiple) throws ArgumentException {
        return lookup(shortName, longName, "", count, required, multiple, null);
    }

    /**
     * Looks up an option.
     * @param shortName the short name, e.g. "-p"
     * @param longName the long name, e.g. "--precision"
     * @param description not used
     * @param count 2 for an option with one value, 1 for a flag
     * @param required not used
     * @param multiple not used
     * @return the parameter, or null when the option is absent
     * @throws ArgumentException if the value of a valued option is missing
     */
    public Parameter lookup(String shortName, String longName, String description,
            int count, boolean required, boolean multiple) throws ArgumentException {
        return lookup(shortName, longName, description, count, required, multiple, null);
    }

    /**
     * Looks up an option.
     * @param shortName the short name, e.g. "-p"
     * @param longName the long name, e.g. "--precision"
     * @param description not used
     * @param count 2 for an option with one value, 1 for a flag
     * @param required not used
     * @param multiple not used
     * @param accepted the accepted values separated by '|' (e.g. "true|false"):
     *        then the value is optional and taken only when the next token
     *        is one of them; null for any value
     * @return the parameter, or null when the option is absent
     * @throws ArgumentException if the value of a valued option is missing
     */
    public Parameter lookup(String shortName, String longName, String description,
            int count, boolean required, boolean multiple, String accepted)
            throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            if (used[i] || !(args[i].equals(shortName) || args[i].equals(longName))) {
                continue;
            }
            used[i] = true;
            if (count < 2) {
                return new Parameter(null);
            }
            boolean hasNext = i + 1 < args.length && !used[i + 1];
            if (accepted != null) {
                if (hasNext && ("|" + accepted + "|").contains("|" + args[i + 1] + "|")) { //NOI18N
                    used[i + 1] = true;
                    return new Parameter(args[i + 1]);
                }
                return new Parameter(null);
            }
            if (!hasNext) {
                throw new ArgumentException("Missing value of option " + args[i]);
            }
            used[i + 1] = true;
            return new Parameter(args[i + 1]);
        }
        return null;
    }

    /**
     * Returns the next argument that no lookup used, and marks it used.
     * @return the argument, or null when there is none
     */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    /**
     * An option found on the command line, with its value if it has one.
     */
    public static class Parameter {
        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        /**
         * @return the number of values taken: 1 or 0
         */
        public int size() {
            return value == null ? 0 : 1;
        }

        /**
         * @return the value, or null when the option has none
         */
        public String getString() {
            return value;
        }
    }
}
