package beldetia.calculator;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.plugin.PluginManager;
import beldetia.struc.Molecule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Lists and runs the commands of <tt>/xjars/commands.properties</tt>.
 */
public class CalculatorRunner {

    private static final String COMMANDS_FILE = "/xjars/commands.properties"; //NOI18N

    private final Properties parameters = new Properties();
    private boolean needHeader = true;

    /** @return command name (lower case) to class */
    public static Map<String, Class<?>> getAllCommands() {
        Map<String, Class<?>> commands = new TreeMap<>();
        Properties props = new Properties();
        try (InputStream in = BasicEnvironment.getResourceAsStream(PluginManager.class, COMMANDS_FILE)) {
            props.load(in);
            for (String name : props.stringPropertyNames()) {
                commands.put(name.toLowerCase(), Class.forName(props.getProperty(name).trim()));
            }
        } catch (Exception e) {
            System.err.println("Could not load the commands: " + e);
        }
        return commands;
    }

    /** @return group name to the list of its command names */
    public static Map<String, ArrayList<String>> getCommandGroups() {
        Map<String, ArrayList<String>> groups = new TreeMap<>();
        for (Map.Entry<String, Class<?>> e : getAllCommands().entrySet()) {
            groups.computeIfAbsent(create(e.getValue()).getGroup(), g -> new ArrayList<>())
                    .add(e.getKey());
        }
        return groups;
    }

    /** @param c class @param name name @return parameters */
    public static CalculatorParameter[] getAllParameter(Class c, String name) {
        return create(c).getParameters();
    }

    /** @param c class @param name name @return help */
    public static String getHelpText(Class c, String name) {
        CalculatorCommand command = create(c);
        StringBuilder b = new StringBuilder(String.format("%nCalculator command: %1$s.%n%n%2$s%n%n" //NOI18N
                + "Usage:%n  cxcalc [general options] [input files/strings] %1$s%n" //NOI18N
                + "[%1$s options] [input files/strings]%n%n%1$s options:%n", name, command.getDescription())); //NOI18N
        b.append(String.format("  %-22s%s%n", "-h, --help", "this help message")); //NOI18N
        for (CalculatorParameter p : command.getParameters()) {
            String option = "-" + p.shortname + ", --" + p.name //NOI18N
                    + (p.count < 2 ? "" : "=<value>"); //NOI18N
            b.append(String.format("  %-22s%s%s%n", option, p.help, //NOI18N
                    p.defaultValue == null ? "" : " (default: " + p.defaultValue + ")")); //NOI18N
        }
        return b.toString();
    }

    /** @param key the option, e.g. <tt>--pH</tt> @param value its value */
    public void setParameter(String key, String value) {
        parameters.setProperty(key.replaceFirst("^-+", ""), value); //NOI18N
    }

    /** @param name name @param c class @return header */
    public String getHeader(String name, Class c) {
        return name;
    }

    /**
     * Runs a command with the parameters set and the defaults of the others.
     * @param name name @param c class @param logger logger @param mols molecules
     * @return the results, one per molecule
     * @throws Exception with a readable message if the command fails
     */
    public CalculatorFormatter.FormattedResult[] runCommand(String name, Class c,
            CalculatorLogger logger, Molecule[] mols) throws Exception {
        CalculatorCommand command = create(c);
        Properties params = new Properties();
        for (CalculatorParameter p : command.getParameters()) {
            if (p.defaultValue != null) {
                params.setProperty(p.name, p.defaultValue);
            }
        }
        params.putAll(parameters);
        needHeader = command.needHeader();
        CalculatorFormatter.FormattedResult[] results = new CalculatorFormatter.FormattedResult[mols.length];
        for (int i = 0; i < mols.length; i++) {
            results[i] = command.run(mols[i], params);
        }
        return results;
    }

    /** @return whether a header and id are written */
    public boolean needHeader() {
        return needHeader;
    }

    /** @param c command class @return a new instance */
    private static CalculatorCommand create(Class<?> c) {
        try {
            return (CalculatorCommand) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the command " + c.getName(), e);
        }
    }

    /** A command line parameter of a command. */
    public static class CalculatorParameter {
        private final String name;
        private final String shortname;
        private final int count;
        private final String defaultValue;
        private final String help;

        /**
         * @param name long name @param shortname short name
         * @param count 2 for an option with a value, below 2 for a switch
         * @param defaultValue default value, or null @param help help text
         */
        public CalculatorParameter(String name, String shortname, int count,
                String defaultValue, String help) {
            this.name = name;
            this.shortname = shortname;
            this.count = count;
            this.defaultValue = defaultValue;
            this.help = help;
        }

        /** @return long name */
        public String getName() {
            return name;
        }

        /** @return short name */
        public String getShortname() {
            return shortname;
        }

        /** @return 2 for an option with a value, below 2 for a switch */
        public int getParameterCount() {
            return count;
        }
    }
}
