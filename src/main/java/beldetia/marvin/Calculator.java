/*
 * Runs chemical calculations from the command line. The static initializers load three lookup
 * tables: plugin configurations from properties files, service descriptors, and commands from
 * CalculatorRunner. main splits the arguments into global options and one section per calculation
 * name, sorts the sections into plugins, services and commands, and builds one CLQ parser per
 * section. initialize reads the global options into instance fields, collects input molecules from
 * leftover arguments or standard input, and calls processMolecules. Molecules are processed either
 * by a concurrent processor with pooled plugin instances or one by one in single test mode. Each
 * molecule's results then pass through processResults to the table, SDF-property or MRV writers,
 * and closeOutputs finishes the run.
 */
package beldetia.marvin;

import beldetia.calculator.CalculatorLogger;
import beldetia.calculator.CalculatorRunner;
import beldetia.calculator.DBLogger;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.CalculatorResultAccess;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginManager;
import beldetia.marvin.plugin.ServiceOutput;
import beldetia.marvin.plugin.concurrent.DefaultPluginWorkUnit;
import beldetia.marvin.plugin.concurrent.PluginExecutionException;
import beldetia.marvin.plugin.concurrent.ReusablePluginWorkUnit;
import beldetia.marvin.services.ChemicalTermsArgument;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceDescriptorReader;
import beldetia.marvin.services.ServiceDescriptorTools;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.marvin.CompositeInputProducer;
import beldetia.util.concurrent.marvin.CompositeWorkUnit;
import beldetia.util.concurrent.marvin.MolInputProducer;
import beldetia.util.concurrent.marvin.ReusableInputProducer;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

/**
 * One instance carries the settings of a single command-line run: initialize fills the instance
 * fields and the writers read them. The static tables and the static logger are shared by every
 * instance and by the public static helpers getPluginOutput, getPluginSpecResult and runPlugin.
 */
public class Calculator {
    
    /**
     * Whether calculations are run directly; decides how the outputs
     * are closed at the end of the run.
     */
    public static boolean DIRECT_RUN = true;

    //~ Static fields/initializers ---------------------------------------------

    private static final String MOL_COUNT_PROPERTY = "_MOLCOUNT"; //NOI18N
    /**
     * Read once at class load. It sizes the per-plugin instance pool (three instances per
     * processor) and decides which processor variant processMolecules asks for.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final String OPTION_PREFIX = "--"; //NOI18N
    /**
     * Platform line separator, used in the help texts. It is also the value separator when results
     * are written as SDF or MRV instead of a table.
     */
    private static final String NEWLINE = System.getProperty("line.separator"); //NOI18N
    /**
     * Printed together with the grouped calculation list and the examples when there are no
     * arguments, or when -h is given without any calculation name.
     */
    private static final String HELP_TEXT =
        NEWLINE 
        + "Calculator, (C) 1998-2013 Example Software Ltd." + NEWLINE //NOI18N
        + "version " + VersionInfo.MARVIN_VERSION + NEWLINE //NOI18N
        + "Licenses of additionally used third party programs can be found in license.html" + NEWLINE //NOI18N
        + "Online version: http://www.vendor.example/marvin/license.html" + NEWLINE //NOI18N
        + "Runs various molecule calculations: charge, pKa, logP, etc." + NEWLINE //NOI18N
        + NEWLINE 
        + "Usage:" + NEWLINE //NOI18N
        + "  cxcalc [general options] [input files/strings]" + NEWLINE //NOI18N
        + "       <plugin> [plugin options] [input files/strings]" + NEWLINE //NOI18N
        + "  cxcalc [general options] [input files]" + NEWLINE //NOI18N
        + "       <plugin1> [plugin1 options] [input files/strings]" + NEWLINE //NOI18N
        + "       <plugin2> [plugin2 options] [input files/strings]" + NEWLINE //NOI18N
        + "       ..." + NEWLINE //NOI18N
        + "" + NEWLINE //NOI18N
        + "General options:" + NEWLINE //NOI18N
        + "  cxcalc -h, --help                 this help message," + NEWLINE //NOI18N
        + "                                    list of available calculations" + NEWLINE //NOI18N
        + "  cxcalc <plugin> -h, --help        plugin specific help message" + NEWLINE //NOI18N
        + "  -o, --output <filepath>           output file path (default: standard output)" + NEWLINE //NOI18N
        + "  -t, --tag <tag name>              name of the SDFile tag to store the" + NEWLINE //NOI18N
        + "                                    calculation results, tag name prefix" + NEWLINE //NOI18N
        + "                                    to default tag names in case of multiple" + NEWLINE //NOI18N
        + "                                    plugins (default: see plugin help)" + NEWLINE //NOI18N
        + "  -i, --id <tag name|format>        the name of the existing SDFile tag that " + NEWLINE //NOI18N
        + "                                    stores the molecule ID; or create " + NEWLINE //NOI18N
        + "                                    molecule ID by converting the input " + NEWLINE //NOI18N
        + "                                    molecule into the specified format; " + NEWLINE //NOI18N
        + "                                    (default: molecule index is used as ID)" + NEWLINE //NOI18N
        + "  -N, --do-not-display <type>       [i|h|ih]" + NEWLINE //NOI18N
        + "                                    do not display molecule ID and/or" + NEWLINE //NOI18N
        + "                                    table header (in table output form)" + NEWLINE //NOI18N
        + "          i                         no molecule ID" + NEWLINE //NOI18N
        + "          h                         no table header" + NEWLINE //NOI18N
        + "          ih                        neither molecule ID nor table header" + NEWLINE //NOI18N
        + "  -S, --sdf-output                  SDF output with results in SDF tags" + NEWLINE //NOI18N
        + "  -M, --mrv-output                  result molecule output in MRV format" + NEWLINE //NOI18N
        + "                                    (if neither -S nor -M is specified, then" + NEWLINE //NOI18N
        + "                                    plugin results are written in table form)" + NEWLINE //NOI18N
        + "  -g, --ignore-error                continue with next molecule on error" + NEWLINE //NOI18N
        + "  -v, --verbose                     print calculation warnings to the console" + NEWLINE //NOI18N
        + "      --log <filepath>              write log messages to file" + NEWLINE //NOI18N
        + "                                    (default: write log to system error)" + NEWLINE //NOI18N
        + "      --log-level <level>           [error|warning|off]" + NEWLINE //NOI18N
        + "                                    set log level (default: error)" + NEWLINE //NOI18N
        + "          error                     log error level information" + NEWLINE //NOI18N
        + "          warning                   log warning and error level information" + NEWLINE //NOI18N
        + "          off                       no log information " + NEWLINE //NOI18N
        + "      --log-options <options>       list of logger options, separated by ','" + NEWLINE //NOI18N
        + "          time                      log calculation execution time; calculation" + NEWLINE //NOI18N
        + "                                    will run on ONE CPU in this case " + NEWLINE //NOI18N
        + "          timelimit=<time in ms>    only execution times above the specified " + NEWLINE //NOI18N
        + "                                    limit will be logged " + NEWLINE //NOI18N
        + "          format=<molecule format>  log file format; default is SDF when " + NEWLINE //NOI18N
        + "                                    logging to file and SMILES when logging to " + NEWLINE //NOI18N
        + "                                    system error" + NEWLINE //NOI18N
        + "" + NEWLINE //NOI18N
        ;

    /**
     * Appended after the calculation list in the general help output.
     */
    private static final String EXAMPLES_TEXT = 
        NEWLINE 
        + "Examples:" + NEWLINE //NOI18N
        + "  cxcalc mols.sdf charge" + NEWLINE //NOI18N
        + "  cxcalc -i smiles mols.sdf logP pKa" + NEWLINE //NOI18N
        + "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" + NEWLINE//NOI18N
        + "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" + NEWLINE //NOI18N
        ;    
    /**
     * Default option help for plugins. pluginHelp compares a plugin's optionHelp with this exact
     * string to decide whether to parse it as a list of name=description entries or print it as it
     * is.
     */
    private static final String HELP_OPTION_LINE = "-h, --help             this help message" + NEWLINE; //NOI18N
    /**
     * Resource name searched for first under /xjars/ inside the jar and then under plugins/
     * outside it.
     */
    private static final String PLUGIN_CONFIG_FILE = "calc.properties"; //NOI18N
    /**
     * Key of the comma-separated list of extra resource files. It is removed from the properties
     * before parsing, so it is never mistaken for a plugin.
     */
    private static final String RC_FILES_KEY = "rcfiles"; //NOI18N
    /**
     * Lower-cased plugin name mapped to its PluginConfig. It is shared by main, the help printers,
     * initialize and the public static helpers.
     */
    private static Hashtable pluginConfigTable = null;
    /**
     * Lower-cased service name, and also its lower-cased alias, mapped to the same
     * ServiceDescriptor.
     */
    private static Hashtable serviceDescriptors = null;
    /**
     * Command name mapped to its implementing class; every lookup below casts the value to Class.
     */
    private static Map commands = null;
    static {
        // If the plugin configuration cannot be loaded, an empty table is used instead, so
        // services and commands stay usable and class loading does not fail.
        try {
            pluginConfigTable = loadPluginConfigs();
        } catch (PluginException e) {
            System.err.println("Could not plugin configuration for Calculator: " + e); //NOI18N
            pluginConfigTable = new Hashtable();
        }
        // The service table and the command map are filled after the plugin table.
        // findAllCalculationIndices later merges all three into one name space.
        serviceDescriptors = loadServiceDescriptors();
        commands = CalculatorRunner.getAllCommands();
    }

    //~ Instance fields --------------------------------------------------------

    private PluginConfig[] pluginConfigs = null;
    /**
     * Parsed plugin options, full option name mapped to its value, including defaults. A "format"
     * entry here sets molecularFormat.
     */
    private Properties[] pluginParameters = null;
    /**
     * For each service, the key "--" plus the argument name maps to a constant ServiceArgument
     * parsed from the command line.
     */
    private Properties[] serviceParameters = null;
    private String[] serviceNames = null;
    /**
     * For each command, the key "--" plus the parameter name maps to its string value; flags are
     * stored as "true".
     */
    private Properties[] commandParameters = null;
    private String[] commandNames = null;
    /**
     * One output per plugin. In the concurrent run, a null entry marks a plugin that can repeat;
     * the work-unit factory then creates a separate output for each unit.
     */
    private CalculatorPluginOutput[] outputs = null;
    /**
     * After initialize, exactly one of tableOutput, sdfOutput and mrvOutput is true, unless both
     * -S and -M were given, in which case initialize stops early.
     */
    private boolean tableOutput = true;
    private boolean sdfOutput = false;
    private boolean mrvOutput = false;
    /**
     * Switched off by -N i, by plugins with molecular or stream output, and by commands that
     * report needing no header.
     */
    private boolean showMoleculeId = true;
    private boolean showTableHeader = true;
    private PrintStream output = null;
    /**
     * Created in writeOutputHeader from the first result row. It stays null when no molecular
     * format applies, which makes the table writer skip molecule export.
     */
    private MolExporter moleculeExporter = null;
    /**
     * Output molecule format taken from the "format" parameter of a single plugin. More than one
     * plugin with this parameter is rejected.
     */
    private String molecularFormat = null;
    /**
     * Per-molecule warnings gathered during the run. They are printed to standard error only in
     * verbose mode, when the outputs are closed.
     */
    private StringBuffer warnings = new StringBuffer();
    private CLQ.Parameter outputParameter = null;
    private boolean ignoreErrors = false;
    private boolean verbose = false;
    /**
     * Tag names in result order: plugins first, then services, then commands. They are used as SDF
     * property names by writePropertyRow.
     */
    private String[] tags = null;
    /**
     * A tab in table mode and a line separator otherwise. Both the header and the rows use it
     * between values.
     */
    private String separator = null;
    /**
     * Either the name of an existing molecule property or a molecule format used to build the ID.
     * Null means the input index is used as the ID.
     */
    private String idFormat = null;
    /**
     * Plugin names in command-line order. The writers use them to label the first results when
     * reporting errors.
     */
    private String[] commandLineNames = null;
    /**
     * Keeps the header, and the creation of the exporter, to the first processed molecule only.
     */
    private boolean headerWritten = false;
    /**
     * When true, molecules are processed one by one on the calling thread instead of by the
     * concurrent processor.
     */
    private boolean singleTestMode = false;
    /**
     * Shared by all runs. main replaces it from the command line unless setLogger has installed
     * one from outside.
     */
    private static CalculatorLogger logger;
    // true if the logger was set from outside by setLogger
    private static boolean externalLogger;

    static {
        // Default logger, so logging calls made before main builds one, or from the static
        // helpers, have a target.
        logger = new CalculatorLogger();
        externalLogger = false;
    }
    
    /**
     * Loads plugin configs.
     * 
     * The base configuration file is <tt>/xjars/calc.properties</tt>,
     * additional configurations are in files listed in the
     * <tt>rcfiles</tt> property. All these properties files have the same
     * format. (See {@link #parsePluginConfigs(java.util.Properties)}.) The
     * {@link #RC_FILES_KEY} refers to a comma delimited list of additional rc
     * files.
     * 
     * Finally, plugins can be added by a <tt>plugins/calc.properties</tt>
     *  configuration file outside the jar.  (See 
     * {@link #parsePluginConfigs(java.util.Properties)}.)
     * 
     * @throws PluginException if a config file cannot be loaded or parsed
     * @return a Hashtable of plugin configs
     */
    private static Hashtable loadPluginConfigs() throws PluginException {
        // All files are loaded into one Properties object, so a plugin name repeated in a later
        // file replaces the earlier entry.
        Properties props = new Properties();
        loadPropertiesFile(props, "/xjars/" + PLUGIN_CONFIG_FILE); //NOI18N

        // Removing the key stops the list of resource names from being parsed as a plugin
        // definition.
        String rcFiles = (String) props.remove(RC_FILES_KEY);

        if (rcFiles != null) {
            StringTokenizer stok = new StringTokenizer(rcFiles, ","); //NOI18N

            while (stok.hasMoreTokens()) {
                
                String config = stok.nextToken();
                
                // A leading slash is added so each listed resource is resolved from the root of
                // the class path rather than relative to the PluginManager package.
                if (!config.startsWith("/")) { //NOI18N
                    
                    config = "/" + config; //NOI18N
                }
                
                loadPropertiesFile(props, config);
            }
        }

        // try an external file
        ExternalFileLoader loader = new ExternalFileLoader("plugins/" + PLUGIN_CONFIG_FILE); //NOI18N
        // Plugins can be added or overridden by a properties file outside the jar. A null stream
        // means there is no such file and it is skipped.
        InputStream istream = loader.openFileOutJar();

        if (istream != null) {
            loadPropertiesStream(props, istream, loader.getFilename());
        }

        // Parsing happens only after every source has been merged, so a malformed entry in any
        // file fails the whole load with a PluginException.
        return parsePluginConfigs(props);
    }

    /**
     * Loads service descriptors.
     * 
     * Reads the service descriptor config stream and stores the service
     * descriptors in a Hashtable.
     * 
     * @return mapping: service name/alias --{@literal >} service descriptor
     * 
     * @see ServiceDescriptor
     * @see ServiceDescriptorTools#getServiceDescriptorConfigurationAsStream
     */
    private static Hashtable loadServiceDescriptors() {

        // An empty table is returned when no reader or no configuration stream is available, so a
        // run without services still works.
        Hashtable sdsMap = new Hashtable();
        ServiceDescriptorReader sdReader = ServiceDescriptorTools.getDefaultServiceDescriptorReader();
        
        if (sdReader == null) {
            
            return sdsMap;
        }
        
        InputStream sdsStream = ServiceDescriptorTools.getServiceDescriptorConfigurationAsStream();
        
        if (sdsStream == null) {
            
            return sdsMap;
        }
        
        List descriptors = sdReader.readServiceDescriptors(sdsStream);

        for (int i = 0; i < descriptors.size(); i++) {
            ServiceDescriptor sd = (ServiceDescriptor) descriptors.get(i);

            // Keys are lower-cased because command-line names are lower-cased before lookup. Name
            // and alias both point to the same descriptor.
            sdsMap.put(sd.getName().toLowerCase(), sd);

            if (null != sd.getAlias()) {
                sdsMap.put(sd.getAlias().toLowerCase(), sd);
            }

        }

        return sdsMap;
    }
    
    /**
     * Parsing plugin configs.
     * 
     * @param props plugin name --{@literal >} delimited plugin description
     * 
     * @return a Hashtable of plugin configs
     * 
     * @throws PluginException if a plugin has no class
     */
    private static Hashtable parsePluginConfigs(final Properties props)
        throws PluginException {
        // Each property value is one delimited record: class name, class argument, group,
        // parameter spec, tag name, description, option help and example. Missing trailing fields
        // get defaults.
        Hashtable pluginConfigs = new Hashtable();
        Enumeration keys = props.propertyNames();

        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            String value = props.getProperty(name);

            String className = null;
            String classArgument = null;
            String pluginGroup = null;
            String pluginParameters = null;
            String pluginTagName = null;
            String pluginDescription = null;
            String optionHelp = null;
            String example = null;
            // the first character of the value is the delimiter
            String delim = String.valueOf(value.charAt(0));
            // StringTokenizer skips empty tokens, so adjacent delimiters collapse. That is why a
            // single "-" is used to mark an empty field. For example, with the value "|cls|-|grp"
            // the delimiter is "|", the class is cls, the class argument is null and the group is
            // grp.
            StringTokenizer stok = new StringTokenizer(value, delim);

            // The nesting means that a field is read only when all the fields before it were
            // present. For example, a record with four fields gets the tag name from the plugin
            // name upper-cased, but no description or option help.
            if (stok.hasMoreTokens()) {
                className = stok.nextToken();

                if (className.equals("-")) {
                    className = null;
                }

                if (stok.hasMoreTokens()) {
                    classArgument = stok.nextToken();

                    if (classArgument.equals("-")) {
                        classArgument = null;
                    }

                    if (stok.hasMoreTokens()) {
                        pluginGroup = stok.nextToken();

                        if (pluginGroup.equals("-")) {
                            // A "-" group becomes the empty group, which the calculation list
                            // prints first.
                            pluginGroup = ""; //NOI18N
                        }
                    }

                    if (stok.hasMoreTokens()) {
                        pluginParameters = stok.nextToken();

                        // With only the leading fields present, the parameter spec is the empty
                        // string, which getParameterSpecs turns into null, meaning no plugin
                        // options.
                        if (pluginParameters.equals("-")) {
                            pluginParameters = ""; //NOI18N
                        }

                        if (stok.hasMoreTokens()) {
                            pluginTagName = stok.nextToken();

                            if (stok.hasMoreTokens()) {
                                pluginDescription = stok.nextToken();

                                if (stok.hasMoreTokens()) {
                                    optionHelp = stok.nextToken();

                                    // A blank or "-" option help falls back to the default help
                                    // line, which pluginHelp prints unchanged.
                                    if ((optionHelp.trim().length() == 0) || optionHelp.equals("-")) {
                                        optionHelp = HELP_OPTION_LINE;
                                    }

                                    if (stok.hasMoreTokens()) {
                                        example = stok.nextToken();
                                    }
                                } else {
                                    optionHelp = HELP_OPTION_LINE;
                                }
                            } else {
                                // Default description, used when the record ends after the tag
                                // name. For a plugin named charge it gives "charge calculation".
                                pluginDescription = name + " calculation"; //NOI18N
                            }
                        } else {
                            // When the record ends after the parameter spec, the tag name defaults
                            // to the upper-cased plugin name, for example LOGP for logp.
                            pluginTagName = name.toUpperCase();
                        }
                    } else {
                        pluginParameters = ""; //NOI18N
                    }
                }
            }

            // A plugin needs at least a class name or a class argument; otherwise
            // CalculatorPlugin.create would have nothing to work from.
            if ((className == null) && (classArgument == null)) {
                throw new PluginException(
                    "No class for plugin: " + name); //NOI18N
            }

            PluginConfig pluginConfig = new PluginConfig(name, className, classArgument,
                    pluginGroup,
                    pluginParameters,
                    pluginTagName,
                    pluginDescription,
                    optionHelp,
                    example);
            // Stored under the lower-cased name so that lookups with lower-cased command-line
            // tokens find it, while the config keeps the name as written for help output.
            pluginConfigs.put(name.toLowerCase(), pluginConfig);
        }

        return pluginConfigs;
    }

    /**
     * Loads properties file.
     * 
     * @param props properties object
     * @param fileName name the properties file
     * @throws PluginException if the file cannot be loaded
     */
    private static void loadPropertiesFile(Properties props, String fileName)
        throws PluginException {
        // The resource is resolved relative to the PluginManager class. A missing resource yields
        // a null stream, which loadPropertiesStream reports and ignores.
        InputStream istream = BasicEnvironment.getResourceAsStream(PluginManager.class,
                fileName);
        loadPropertiesStream(props, istream, fileName);
    }

    /**
     * Loads data into a properties object from an inputStream.
     * 
     * @param props properties object
     * @param istream properties file stream
     * @param fileName name the properties file (for exception messages)
     * @throws PluginException if the stream cannot be read
     */
    private static void loadPropertiesStream(Properties props,
        InputStream istream, String fileName) throws PluginException {
        // A missing file is only reported on standard error and the load goes on. A file that
        // exists but cannot be read fails the load.
        if (istream != null) {
            try {
                // Properties.load merges the keys into the existing object, which gives the
                // override order described in loadPluginConfigs.
                props.load(new BufferedInputStream(istream));
            } catch (IOException e) {
                throw new PluginException(
                    "Could not load config file: " + fileName); //NOI18N
            }
        } else {
            System.err.println("Config file not found: " + fileName); //NOI18N
        }
    }
    
    /**
     * Help message for a specific service.
     * 
     * @param serviceDescriptor service descriptor
     * @return help message
     */
    private static String serviceHelp(ServiceDescriptor serviceDescriptor) {
        // Shows the name and alias together, for example "logp/lp". An alias equal to the name is
        // shown once.
        String serviceName = nameWithAlias(serviceDescriptor.getName(),
                                           serviceDescriptor.getAlias()).toLowerCase();
        StringBuilder buffer = new StringBuilder("Calculation: " + serviceName.toLowerCase() + "\n");
        
        // service description
        buffer.append("\n" + stripHtmlTags(serviceDescriptor.getDescription()) + "\n"); //NOI18N

        // sample usage 
        buffer.append("\nUsage: \n");
        buffer.append("  cxcalc [general options] [input files/strings] " + serviceName);
        buffer.append("\n[" + serviceName + " options] [input files/strings]\n");
        
        // service args
        List argHelpLines = new ArrayList();
        // Only arguments that are not of type Molecule can be set on the command line; the
        // molecule argument is filled from the input.
        for(int i = 0; i < serviceDescriptor.getArgumentCount(); i++) {
            ServiceArgument arg = serviceDescriptor.getArgument(i);
            if(!arg.getType().equals(Molecule.class)) {
                String argName = nameWithAlias(arg.getName(), arg.getAlias());
                // Takes the simple class name from Class.toString. For example, "class
                // java.lang.Integer" split on dots ends with "Integer".
                String[] typeName = ("" + arg.getType()).split("\\.");
                StringBuilder argLine = new StringBuilder("--" + argName + " ");
                argLine.append("\t<" + argName + " as " + typeName[typeName.length - 1] + ">");
                // A fixed default value is shown first. For a Chemical Terms argument without one,
                // the expression evaluated per molecule is shown.
                if(arg.getValue() != null) {
                    argLine.append(" (default value: " + arg.getValue() + ")");
                } else if(arg instanceof ChemicalTermsArgument) {
                    argLine.append(" (default: " + ((ChemicalTermsArgument)arg).getExpression() + ")");
                }
                argHelpLines.add(argLine.toString());
            }
        }
        // The options heading is printed only when at least one option line will follow.
        if(!argHelpLines.isEmpty()) {
            buffer.append("\n" + serviceName + " options:\n");
        }
        
        buffer = appendHelpLines(buffer, argHelpLines);
        return buffer.toString();
    }
    
    /**
     * Indents each line by two spaces and ends it with "\n". The same builder is returned, so the
     * call can be chained or assigned.
     */
    private static StringBuilder appendHelpLines(StringBuilder buffer, List lines) {
        for(int i = 0; i < lines.size(); ++i) {
            buffer.append("  " + lines.get(i) + "\n");
        }
        return buffer;
    }
    
    /**
     * A null alias or one equal to the name gives the plain name; otherwise the result is
     * "name/alias".
     */
    private static String nameWithAlias(String name, String alias) {
        if(alias == null || alias.equals(name)) {
            return name;
        }
        return name + "/" + alias; 
    }
    
    /**
     * Help message for a specific plugin.
     * 
     * @param pluginConfig pluginConfig
     * @return help message
     */
    private static String pluginHelp(PluginConfig pluginConfig) {
        StringBuffer buffer = new StringBuffer();

        buffer.append(NEWLINE);
        buffer.append("Calculator plugin: " + pluginConfig.name + "." + NEWLINE //NOI18N
                      + NEWLINE);

        // The description here is the sixth field of the config record, or the default "name
        // calculation".
        buffer.append(pluginConfig.description + NEWLINE + NEWLINE);
        buffer.append("Usage:" + NEWLINE); //NOI18N
        buffer.append("  cxcalc [general options] [input files/strings] " + pluginConfig.name //NOI18N
                      + NEWLINE
                      + "[" + pluginConfig.name + " options] [input files/strings]" + NEWLINE); //NOI18N
        buffer.append(NEWLINE);
        buffer.append(pluginConfig.name + " options: " + NEWLINE); //NOI18N

        // Option help that differs from the default line is a ';'-separated list of "option
        // names=description" entries. A description may hold "\n" for extra lines.
        if (!pluginConfig.optionHelp.equals(HELP_OPTION_LINE)) {
            // retrieve option descriptions
            StringTokenizer stok = new StringTokenizer(pluginConfig.optionHelp, ";"); //NOI18N

            // One extra slot is kept for the built-in help option, which always comes first.
            int optionCount = stok.countTokens() + 1;
            String[] optionNames = new String[optionCount];
            String[] optionHelps = new String[optionCount];

            optionNames[0] = "-h, --help";
            optionHelps[0] = "this help message";

            int optionIndex = 1;
            int maxNameLen = 0;

            while (stok.hasMoreTokens()) {
                String option = stok.nextToken();
                int idx = option.indexOf('=');
                // Everything before the first '=' is the option name, and the rest, which may
                // contain more '=' signs, is its description.
                optionNames[optionIndex] = option.substring(0, idx);

                optionHelps[optionIndex] = option.substring(idx + 1);
                // The '=' index equals the length of the name. The widest name sets the column
                // width, and two spaces of padding are added after the loop. For example, names
                // "-p, --precision" (15) and "-t, --type" (10) give a width of 17.
                maxNameLen = Math.max(idx, maxNameLen);
                optionIndex++;
            }

            // print out option descriptions
            maxNameLen += 2;

            // Continuation lines of a multi-line description are indented by this string, so they
            // line up under the first description line.
            StringBuffer offset = new StringBuffer("  "); //NOI18N

            for (int i = 0; i < maxNameLen; i++) {
                offset.append(' ');
            }

            String offsetString = new String(offset);

            for (int i = 0; i < optionCount; i++) {
                buffer.append("  " + optionNames[i]); //NOI18N

                // Pads each name to the column width. A name longer than the width gets no
                // padding. The help entry is not counted in the width.
                for (int j = maxNameLen - optionNames[i].length(); j > 0;
                      j--) {
                    buffer.append(" "); //NOI18N
                }

                int lineNum = 0;
                StringTokenizer stokHelp = new StringTokenizer(optionHelps[i],
                        "\n"); //NOI18N
                                        
                while (stokHelp.hasMoreTokens()) {
                    // Only the second and later lines of a description get the indentation offset;
                    // the first line follows the padded name.
                    if (lineNum++ > 0) {
                        buffer.append(offsetString);
                    }

                    buffer.append(stokHelp.nextToken() + NEWLINE);
                }
            }

            buffer.append(NEWLINE
                          + "Multiple values for the same parameter should be" //NOI18N
                          + NEWLINE
                          + "quoted and separated by commas without space" //NOI18N
                          + NEWLINE
                          + "(e.g.: -t \"v1,v2,v3\" where v1, v2, v3" //NOI18N
                          + NEWLINE
                          + "are the specified values of parameter t)." //NOI18N
                          + NEWLINE);
        } else {
            // The default help line already ends with a line separator, so it is printed after a
            // two-space indent with nothing else added.
            buffer.append("  " + pluginConfig.optionHelp);
        }

        // The example is the ninth record field and stays null when the record is shorter.
        if (pluginConfig.example != null) {
            buffer.append(NEWLINE + "Example:" + NEWLINE); //NOI18N
            buffer.append("  " + pluginConfig.example + NEWLINE); //NOI18N
        }

        return new String(buffer);
    }

    /**
     * @return list of the available calculations grouped by their groups
     */
    private static String availableCalculationsHelp(Hashtable allCalculations)
        throws PluginException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(NEWLINE + "Available calculations:");

        // Calculation names are sorted first, so that inside each group they are listed
        // alphabetically.
        int calculatorNum = allCalculations.size();
        ArrayList calculatorNames = new ArrayList(calculatorNum);
        calculatorNames.addAll(allCalculations.keySet());
        Collections.sort(calculatorNames);

        ArrayList nameOrder = new ArrayList();
        HashMap groupCalcHash = new HashMap();
        // The empty group holds the ungrouped calculations. It sorts before any named group, so
        // they are printed first.
        nameOrder.add(""); //NOI18N
        groupCalcHash.put("", new ArrayList()); //NOI18N

        for (int calcIndex = 0; calcIndex < calculatorNum; calcIndex++) {
            String calcName = ((String) calculatorNames.get(calcIndex)).toLowerCase();
            // Relies on the group field never being null for a listed plugin; a "-" group was
            // already turned into the empty string.
            String group = ((PluginConfig) allCalculations.get(calcName))
                .group;

            if (group.equals("")) { //no group
                ((List) groupCalcHash.get("")).add(calcName);
            } else {
                if (groupCalcHash.containsKey(group)) {
                    ((List) groupCalcHash.get(group)).add(calcName);
                } else {
                    nameOrder.add(group);
                    groupCalcHash.put(group, new ArrayList());
                    ((List) groupCalcHash.get(group)).add(calcName);
                }
            }
        }
        
        // add command calculations
        Map commandGroups = CalculatorRunner.getCommandGroups();
        // Command groups are merged in. A group name already used by plugins gets the commands
        // appended after its sorted plugin names.
        Iterator it = commandGroups.keySet().iterator();
        while(it.hasNext()) {
            String name = (String)it.next();
            if(groupCalcHash.containsKey(name)) {
                Collection groupCommands = (Collection)commandGroups.get(name);
                ((List) groupCalcHash.get(name)).addAll(groupCommands);
            } else {
                nameOrder.add(name);
                groupCalcHash.put(name, commandGroups.get(name));
            }
        }
        
        // The group order is alphabetical, apart from the move below.
        Collections.sort(nameOrder);
        // move the first group whose name starts with '>' to the end
        String last = null;
        ListIterator order = nameOrder.listIterator();
        // Walks the sorted list to the first group name starting with '>' and moves it to the end.
        // The '>' is dropped when the name is printed.
        while(last == null || !last.startsWith(">")) {
            last = (String)order.next();
        }
        order.remove();
        nameOrder.add(last);
        
        // iterator iterate groups, generate the output string
        ListIterator groups = nameOrder.listIterator();

        while (groups.hasNext()) {
            String groupName = (String) groups.next();
            //add space before groupname
            if(groupName.startsWith(">")) {
                // Each group begins on a new line with its name, and its entries start on the next
                // line after two spaces of indentation.
                buffer.append(NEWLINE + groupName.substring(1)  + NEWLINE + "  "); //NOI18N
            } else {
                buffer.append(NEWLINE + groupName + NEWLINE + "  "); //NOI18N
            }

            boolean firstEntry = true;
            int currentLineLength = 0;
            ArrayList calcs = (ArrayList) groupCalcHash.get(groupName);
            int size = calcs.size();

            for (int calcIndex = 0; calcIndex < size; calcIndex++) {
                String calcName = (String) calcs.get(calcIndex);

                if (firstEntry) {
                    firstEntry = false;
                } else {
                    // The running line length includes the ", " before each entry and the
                    // two-space indent when a line wraps.
                    currentLineLength += 2;
                    buffer.append(", "); //NOI18N
                }

                currentLineLength += calcName.length();

                // Wraps once a line would exceed 72 characters. The ", " is already written, so
                // the comma stays at the end of the previous line. The new line's length starts as
                // the indent plus the name, for example 2 + 6 = 8 for "charge".
                if (currentLineLength > 72) {
                    buffer.append(NEWLINE + "  "); //NOI18N
                    currentLineLength = 2 + calcName.length();
                }

                buffer.append(calcName);
            }

            buffer.append(NEWLINE);
        }

        return new String(buffer);
    }

    /**
     * @param mainArgs command line arguments
     * @param pluginConfigs table of plugin configurations
     * @return array of indices of plugins in the command line
     */
    private static int[] findCalculationIndices(String[] mainArgs,
        Hashtable pluginConfigs) {
        // Same scan as findAllCalculationIndices, but only plugin names count as calculations.
        int[] calculationIndices = new int[mainArgs.length];
        int indexLen = 0;

        String previousArg = ""; //NOI18N

        for (int j = 0; j < mainArgs.length; j++) {
            String arg = mainArgs[j].toLowerCase();

            if (pluginConfigs.containsKey(arg)) { //is it a calculation name ?

                // The first calculation must not be the value of a value-taking global option. A
                // later one must not directly follow any dash-prefixed token, since that token is
                // read as its option.
                if (((indexLen == 0) && !isOptionWithValue(previousArg)) ||
                      ((indexLen > 0) && !previousArg.startsWith("-"))) { //NOI18N
                    calculationIndices[indexLen++] = j;
                }
            }

            previousArg = arg;
        }

        int[] indices = new int[indexLen];
        System.arraycopy(calculationIndices, 0, indices, 0, indexLen);
        return indices;

    }

    /**
     * @param mainArgs command line arguments
     * @return array of indices of calculations in the command line (all plugin,
     *         service and command calculations)
     */
    private static int[] findAllCalculationIndices(String[] mainArgs,
        Hashtable pluginConfigs,
        Hashtable serviceDescriptors,
        Map commands) {
        // Plugin, service and command names are merged into one lookup table, so a name is
        // recognised whatever kind of calculation it is.
        int[] calculationIndices = new int[mainArgs.length];
        Hashtable calculationConfigs = new Hashtable();
        calculationConfigs.putAll(pluginConfigs);
        calculationConfigs.putAll(serviceDescriptors);
        calculationConfigs.putAll(commands);
        
        int indexLen = 0;

        String previousArg = ""; //NOI18N

        for (int j = 0; j < mainArgs.length; j++) {
            // Tokens are compared in lower case. The lower-cased token is also what the next
            // iteration sees as the previous argument.
            String arg = mainArgs[j].toLowerCase();

            // Example: for "-t logp mols.sdf logp" the first "logp" follows "-t", so it is the tag
            // value. Only the second "logp", at index 3, starts a calculation.
            if (isCalculationToken(calculationConfigs, arg, 
                        indexLen == 0, previousArg)) 
            {
                calculationIndices[indexLen++] = j;               
            }

            previousArg = arg;
        }

        // Trims the array to the number of calculations found. The indices are ascending, in
        // command-line order.
        int[] indices = new int[indexLen];
        System.arraycopy(calculationIndices, 0, indices, 0, indexLen);
        return indices;

    }
    
    private static boolean isCalculationToken(Hashtable calculations,
                                              String arg, 
                                              boolean first,
                                              String previousArg)
    {
        // Names not found in the merged table are always treated as ordinary arguments, such as
        // input files or option values.
        if (!calculations.containsKey(arg)) {
            return false;
        }
        // Before the first calculation only the global options listed in isOptionWithValue take a
        // value. Between calculations any dash-prefixed token is taken to take a value.
        if (first) {
            //arg is the name of an optional argument?
            return !isOptionWithValue(previousArg);
        } else {
            //arg is an input file/string?
            return !previousArg.startsWith("-"); //NOI18N
        }
    }
    
    /**
     * option name of the "Calculator' app
     * 
     * @param option the name of the option
     * @return true if the option has a value
     */
    private static boolean isOptionWithValue(String option) {
        // Global options that take a value, so the token after one of them is never a calculation
        // name.
        return option.equals("-o") || 
               option.equals("--output") || 
               option.equals("-t") || 
               option.equals("--tag") || 
               option.equals("-i") || 
               option.equals("--id") || 
               option.equals("-N") || 
               option.equals("--do-not-display") || 
               option.equals("-T") || 
               option.equals("--generate-training-data"); //NOI18N
    }    
    
    /**
     * Parses plugin parameters from command line using the CLQ class.
     * 
     * @param params list of supported parameters { shortName, fullName,
     *        defaultValue }
     * @param clq parsed command line
     * @return list of (parameter full name, parameter value) pairs
     * @throws PluginException if the command line cannot be parsed
     */
    private static Properties parsePluginParameters(String[][] params, CLQ clq)
        throws PluginException {
        // Builds one entry per declared parameter. A parameter that is not given and has a null
        // default is left out.
        Properties pluginParameters = new Properties();

        if (params != null) {
            for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
                final String paramShortName = params[paramIndex][0];
                final String paramFullName = params[paramIndex][1];
                final String paramDefaultValue = params[paramIndex][2];
                // Parameters whose default is true or false are limited to those two values when
                // parsed.
                String boolValues = (("false".equalsIgnoreCase(paramDefaultValue)) //NOI18N
                                       || ("true".equalsIgnoreCase(paramDefaultValue))) //NOI18N
                                      ? "true|false" : null; //NOI18N

                try {
                    // Looks up the short form "-x" and the long form "--name" together.
                    CLQ.Parameter clqParam = clq.lookup("-" + paramShortName, //NOI18N
                            OPTION_PREFIX + paramFullName, "", 2, false, //NOI18N
                            false, boolValues);
                    String paramValue = null;

                    if (clqParam != null) {
                        // An option given without a value counts as "true". For example, "-p 3"
                        // yields "3" for the precision parameter, while a bare "-H" yields "true".
                        paramValue = ((clqParam.size() > 0))
                                         ? clqParam.getString() : "true"; //NOI18N
                    } else {
                        // The default from the parameter spec is used when the option is absent,
                        // so defaults always reach the plugin.
                        paramValue = paramDefaultValue;
                    }

                    if (paramValue != null) {
                        pluginParameters.put(paramFullName, paramValue);
                    }
                } catch (ArgumentException e) {
                    // Parsing errors are wrapped so that callers handle a single exception type.
                    throw new PluginException(e);
                }

            }
        }

        return pluginParameters;
    }

    /**
     * @param pluginClassName name of the plugin class
     * @param classArgument class argument
     * @return an instance of the CalculatorPlugin
     * 
     * @throws PluginException if the plugin cannot be created
     */
    private static CalculatorPlugin createPlugin(String pluginClassName,
        String classArgument) throws PluginException {
        return CalculatorPlugin.create(pluginClassName, classArgument);
    }

    /**
     * @param pluginName name of the plugin
     * @param args command line arguments
     * @return CalculatorPluginOutput
     * @throws PluginException if no such plugin exists or it cannot be created
     */
    public static CalculatorPluginOutput getPluginOutput(String pluginName,
        String args, boolean replaceStreamOut)
        throws PluginException {

        // Plugin names are matched without regard to case, the same way as on the command line.
        String name = pluginName.toLowerCase();
        PluginConfig pluginConfig = (PluginConfig) pluginConfigTable.get(name);

        if (pluginConfig == null) {
            throw new PluginException(
                "No plugin found with name: " + name); //NOI18N
        }
        // A null argument string is treated as empty, so all parameters take their defaults.
        if(args == null) {
            args = "";
        }
        
        // The options are split on whitespace only, so a value cannot contain spaces. For example,
        // "-p 3 -H" gives three tokens.
        StringTokenizer stok = new StringTokenizer(args, " \t\r\n"); //NOI18N
        final String[] argArray = new String[stok.countTokens()];
        int index = 0;
        
        while (stok.hasMoreTokens()) {
            argArray[index++] = stok.nextToken();
        }
        
        CLQ clq = new CLQ(argArray, null);
        Properties pluginParameters = parsePluginParameters(pluginConfig.getParameterSpecs(),
                clq);

        // Uses the plugin-specific output class when replaceStreamOut is true and such a class
        // exists.
        CalculatorPlugin plugin = createPlugin(pluginConfig.className, 
                pluginConfig.classArgument);
        CalculatorPluginOutput pluginOutput = createPluginOutput(plugin, 
                replaceStreamOut);
        pluginOutput.setPlugin(plugin);
        // Results from this entry point are always tab-separated, whatever the command-line
        // settings are.
        pluginOutput.setSeparator("\t"); //NOI18N
        pluginOutput.setParameters(pluginParameters);
        // The plugin receives the parameter set as prepared by the output object, not the raw
        // parsed set.
        plugin.setParameters(pluginOutput.getPluginParameters());

        return pluginOutput; 
    }
    
    /**
     * @param plugin the plugin whose output is created
     * @param replaceStreamOut whether to use the plugin specific output class
     * @return CalculatorPluginOutput
     */
    private static CalculatorPluginOutput 
                        createPluginOutput(CalculatorPlugin plugin, boolean replaceStreamOut)
                        throws PluginException 
    {        
        // Falls back to the generic output when no plugin-specific output is requested or found.
        Class clazz = CalculatorPluginOutput.class;
        
        if (replaceStreamOut) {
            
            // The plugin-specific output class is found by name: the plugin class name with
            // "Output" appended, loaded through the plugin.
            Class pluginOutputClass = plugin.loadClass(plugin.getClass().getName() + "Output"); //NOI18N
    
            if (pluginOutputClass != null) {
                
                clazz = pluginOutputClass;
            }
        }
        
        try{

            // Requires a public no-argument constructor. Every reflection or cast failure is
            // turned into a PluginException.
            return (CalculatorPluginOutput) clazz.newInstance();    
        
        }catch (InstantiationException e) {
            
            throw new PluginException(e);
        
        } catch (IllegalAccessException e) {
            
            throw new PluginException(e);
        
        } catch (SecurityException e) {
            
            throw new PluginException(e);

        } catch (ClassCastException e) {
            
            throw new PluginException(e);
        }

    }

    /**
     * @param pluginName name of the plugin name            
     * @param mol input molecule
     * @param resultName name of specified result, see the getResultTypes
     *        method of the plugin 
     * @return requested calculation result
     * @throws PluginException if no such plugin exists or the calculation fails
     */
    public static double getPluginSpecResult(String pluginName,
        Molecule mol, String resultName) throws PluginException {

        String name = pluginName.toLowerCase();
        PluginConfig pluginConfig = (PluginConfig) pluginConfigTable.get(name);

        if (pluginConfig == null) {
            throw new PluginException(
                "No plugin found with name: " + name); //NOI18N
        }
        
        CalculatorPlugin plugin = createPlugin(pluginConfig.className, 
                pluginConfig.classArgument);
        // The output is created without parameters and without a stream, and is used only to
        // compute one named result.
        CalculatorPluginOutput pluginOutput = createPluginOutput(plugin, true);
        pluginOutput.setPlugin(plugin);

        return pluginOutput.getSpecResult(mol, resultName);
    }
    
    /**
     * @param mol molecule to be exported
     * @param mid string representation of the molecule ID
     */
    private void writeMolecule(Molecule mol, String mid)
        throws MolExportException, IOException {
        try {
            moleculeExporter.write(mol);
        } catch (MolExportException e) {
            // With ignoreErrors set, a molecule that cannot be exported is reported on standard
            // error with its ID, and processing goes on.
            if (!ignoreErrors) {
                throw e;
            }

            System.err.println("Error writing molecule: " + mid); //NOI18N
            System.err.println(e);
        }
    }

    /**
     * Runs the specified <CODE>CalculatorPlugin</CODE> on the input molecule.
     * 
     * @param plugin the calculator plugin
     * @param inMol the input molecule
     * @throws PluginException if plugin fails to run successfully
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule inMol)
        throws PluginException {
        // checkMolecule runs before setMolecule, so an unsupported molecule is rejected before it
        // is attached to the plugin.
        plugin.checkMolecule(inMol);
        plugin.setMolecule(inMol);

        // A false return is turned into an exception that carries the plugin's own result message.
        if (plugin.run() == false) {
            throw new PluginException(plugin.getResultMessage());
        }
    }

    /**
     * @param globalClq CLQ object for global parameters
     * @param pluginParsers CLQ objects for plugin parameters
     * @param pluginNames list of plugin names
     * @param serviceParsers CLQ objects for service parameters
     * @param serviceNames names of the services.
     * @param commandParsers CLQ objects for command parameters
     * @param commandNames names of the commands.
     */
    private void initialize(CLQ globalClq, CLQ[] pluginParsers,
        String[] pluginNames, CLQ[] serviceParsers, 
        String[] serviceNames, CLQ[] commandParsers, String[] commandNames)
        throws Exception {
        // Plugin names are kept so the writers can name the failing calculation in warnings and
        // logs.
        commandLineNames = pluginNames;
        int pluginNum = pluginParsers.length;
        output = null;

        // The -N value is scanned for letters: "i" hides the ID column and "h" hides the header,
        // so "ih" hides both.
        CLQ.Parameter param = globalClq.lookup("-N", OPTION_PREFIX + //NOI18N
                "do-not-display", "", 2, false, false); //NOI18N
        showMoleculeId = true;
        showTableHeader = true;

        if (param != null) {
            String tmpValue = param.getString();
            tmpValue = tmpValue.toLowerCase();
            if (tmpValue.indexOf("i") != -1) {
                showMoleculeId = false;
            }
            if (tmpValue.indexOf("h") != -1) {
                showTableHeader = false;
            }
        }
        
        // The -s switch, services or commands, and time logging each force single test mode. The
        // flag is OR-ed, so a true value set earlier by createLogger is kept.
        singleTestMode |= (globalClq.lookup("-s", OPTION_PREFIX + //NOI18N
                "single-test-mode", "", 1, false, false) != null); //NOI18N

        // services and commands switch to single test mode
        singleTestMode |= ((serviceNames.length > 0) || (commandNames.length > 0)); 
        
        // time logging switches to single test mode
        singleTestMode |= logger.isTimeLoggingOn();        
        
        sdfOutput = !(globalClq.lookup("-S", OPTION_PREFIX + "sdf-output", //NOI18N
                "", 1, false, false) == null); //NOI18N

        mrvOutput = !(globalClq.lookup("-M", OPTION_PREFIX + "mrv-output", "", //NOI18N
                1, false, false) == null);

        // With both formats requested, nothing is processed and no output is opened.
        if (sdfOutput && mrvOutput) {
            System.err.println(
                    "Options --sdf-output and --mrv-output are mutually exclusive."); //NOI18N
            return;
        }
        
        // The table is the default output form when neither -S nor -M is given.
        tableOutput = !sdfOutput && !mrvOutput;

        verbose = !(globalClq.lookup("-v", OPTION_PREFIX + "verbose", "", //NOI18N
                1, false, false) == null); //NOI18N

        ignoreErrors = !(globalClq.lookup("-g", OPTION_PREFIX + "ignore-error", //NOI18N
                "", 1, false, false) == null); //NOI18N

        // Error tolerance is also switched on whenever a logger is present, so failures are logged
        // and the run moves on to the next molecule.
        ignoreErrors |= (logger != null);

        param = globalClq.lookup("-t", OPTION_PREFIX + "tag", "", 2, false, //NOI18N
                false); //NOI18N
        // One tag per result in the order plugins, services, commands, matching the order of the
        // result arrays.
        tags = new String[pluginNum + serviceNames.length + commandNames.length];

        if (param != null) {
            String pluginTagName = param.getString();
            // With one plugin, the -t value is its tag. With several, it is a prefix, for example
            // "my" plus the LOGP suffix gives "myLOGP".
            if (pluginNum == 1) {
                tags[0] = pluginTagName;
            } else {
                // create tag names from the specified prefix and
                // plugin specific suffixes.

                for (int currentPlugin = 0; currentPlugin < pluginNum;
                   currentPlugin++) {
                   PluginConfig tmpPluginConfig = (PluginConfig) pluginConfigTable.get(pluginNames[currentPlugin]);
                   tags[currentPlugin] = pluginTagName + tmpPluginConfig.tagSuffix;
                }
            }
            
            // Services and commands always use their own names as tags, with or without -t.
            for(int i = 0; i < serviceNames.length; ++i) {
                tags[i + pluginNum] = serviceNames[i];
            }
            
            for (int i = 0; i < commandNames.length; ++i) {
               tags[i + pluginNum + serviceNames.length] = 
                     commandNames[i];
            }
        } else {
            // Without -t, each plugin's tag is the tag name from its configuration.
            for (int currentPlugin = 0; currentPlugin < pluginNum;
                currentPlugin++) {
                PluginConfig tmpPluginConfig = (PluginConfig) pluginConfigTable.get(pluginNames[currentPlugin]);
                tags[currentPlugin] = tmpPluginConfig.tagSuffix;
            }
            
            // for services use name as tag
            for(int i = 0; i < serviceNames.length; ++i) {
                tags[i + pluginNum] = serviceNames[i];
            }

            for (int i = 0; i < commandNames.length; ++i) {
                tags[i + pluginNum + serviceNames.length] = 
                      commandNames[i];
            }            
        }

        param = globalClq.lookup("-i", OPTION_PREFIX + "id", "", 2, false, //NOI18N
                false); //NOI18N

        if (param != null) {
            idFormat = param.getString();
        }

        // Table rows are tab-separated. SDF and MRV results are separated by line breaks.
        separator = tableOutput ? "\t" : NEWLINE; //NOI18N

        outputParameter = globalClq.lookup("-o", OPTION_PREFIX + "output", //NOI18N
                "", 2, false, false); //NOI18N

        // A missing output path fails here with FileNotFoundException, before any molecule is
        // read. main reports it.
        if (outputParameter != null) {
            output = new PrintStream(new BufferedOutputStream(
                        new FileOutputStream(
                            outputParameter.getString())));
        } else {
            output = new PrintStream(new BufferedOutputStream(System.out));
        }

        /*-------------------------------------------------------------
         *   Obtain plugin configurations and parameters
         *-------------------------------------------------------------*/
        pluginConfigs = new PluginConfig[pluginNum]; 
        // Parameters are parsed against each plugin's specs from its own section's parser, so the
        // same option can mean different things for different plugins.
        pluginParameters = new Properties[pluginNum];

        for (int currentPlugin = 0; currentPlugin < pluginNum;
           currentPlugin++) {
           pluginConfigs[currentPlugin] = (PluginConfig) pluginConfigTable.get(pluginNames[currentPlugin]);
           pluginParameters[currentPlugin] = parsePluginParameters(
                   pluginConfigs[currentPlugin].getParameterSpecs(),
                   pluginParsers[currentPlugin]);

           // A "format" parameter marks a plugin whose output is molecular; its value becomes the
           // export format.
           String tmpMolecularFormat = pluginParameters[currentPlugin].getProperty("format");

            if (tmpMolecularFormat != null) {
               // molecularFormat is an instance field, so a second plugin with a format parameter
               // in the same run causes the rejection.
               if (molecularFormat != null) {
                   throw new PluginException(
                       "More than one calculations with molecular output is not allowed."); //NOI18N
               }
               molecularFormat = tmpMolecularFormat;
           }
        }
        
        // Arguments left unused by any parser are inputs. They are collected from the global
        // section and from each plugin, service and command section, in that order.
        Vector importers = new Vector();
        CLQ currentPluginParser = globalClq;
        int index = 0;

        while (currentPluginParser != null) {
            String url = null;
                      
            // Arguments already read as options are skipped by notUsed, so only the leftover
            // tokens are taken as input.
            while ((url = currentPluginParser.notUsed()) != null) {
                // determine if argument isURL or a file name
                if (MFileFormatUtil.isURLOrFileName(url))
                {
                    // Tokens that look like a URL or file name are opened as files.
                    importers.addElement(new MolImporter(url));
                } else {
                    // Any other token is read as molecule data itself, for example a SMILES
                    // string, by wrapping its bytes in a stream with the platform default charset.
                    importers.addElement(new MolImporter(new ByteArrayInputStream(url.getBytes())));
                }
            }
            // Moves from the global parser to each plugin parser in turn and stops after the last
            // one.
            currentPluginParser = (index < pluginParsers.length)
                                      ? pluginParsers[index++] : null;
        }
        
        // ======= Process services =======
        serviceParameters = new Properties[serviceNames.length];
        this.serviceNames = serviceNames;
        for (int currentService = 0; currentService < serviceParameters.length;
          currentService++)
        {
            // Service arguments are parsed before the input loop, so their option tokens are
            // already used when notUsed is called.
            serviceParameters[currentService] = parseServiceParameters(
                    serviceNames[currentService],
                    serviceParsers[currentService]);  
        }

        for (int currentService = 0; currentService < serviceNames.length;
           currentService++) 
        {
            String url = null;
            CLQ sParser = serviceParsers[currentService];

            while ((url = sParser.notUsed()) != null) {
                // determine if argument isURL or a file name
                if (MFileFormatUtil.isURLOrFileName(url))
                {
                    importers.addElement(new MolImporter(url));
                } else {
                    importers.addElement(new MolImporter(new ByteArrayInputStream(url.getBytes())));
                }
            }            
        }
        
        // =====  Process commands =====
        commandParameters = new Properties[commandNames.length];
        this.commandNames = commandNames;
        for(int currentCommand = 0; currentCommand < commandParameters.length;
                currentCommand++) 
        {
            // Command parameters are likewise parsed before the leftover tokens are taken as
            // input.
            commandParameters[currentCommand] = parseCommandParameters(
                    commandNames[currentCommand], commandParsers[currentCommand]);
        }
        
        for (int currentCommand = 0; currentCommand < commandNames.length;
           currentCommand++) 
        {
            String url = null;
            CLQ cParser = commandParsers[currentCommand];

            while ((url = cParser.notUsed()) != null) {
                // determine if argument isURL or a file name
                if (MFileFormatUtil.isURLOrFileName(url))
                {
                    importers.addElement(new MolImporter(url));
                } else {
                    importers.addElement(new MolImporter(new ByteArrayInputStream(url.getBytes())));
                }
            }            
        }
        MolImporter[] mis = null;

        // With no input arguments at all, molecules are read from standard input.
        if (importers.isEmpty()) {
            mis = new MolImporter[] { new MolImporter(System.in) };
        } else {
            mis = new MolImporter[importers.size()];
                       
            for (int sIndex = 0; sIndex < mis.length; sIndex++) {
                mis[sIndex] = (MolImporter) importers.elementAt(sIndex);
            }
        }        
                
        // Processing runs inside initialize, so outputs and importers are opened and closed within
        // this call.
        processMolecules(mis);
    }
    
    private Properties parseServiceParameters(String sdName, CLQ parser) 
            throws ArgumentException 
    {
        Properties ret = new Properties();
        // The descriptor is looked up by the lower-cased name given on the command line, which may
        // be either its name or its alias.
        ServiceDescriptor sd = (ServiceDescriptor)serviceDescriptors.get(sdName);
        
        /* first pass: look up the arguments by their aliases */        
        for (int i = 0; i < sd.getArgumentCount(); i++) {
            // First pass by alias. The value is stored under the argument's full name, so later
            // code only needs that key.
            ServiceArgument a = sd.getArgument(i);
            String name = a.getAlias();
            
            CLQ.Parameter param = parser.lookup("-" + name, OPTION_PREFIX + name, //NOI18N
                      "", 2, false, false); //NOI18N
            
            if (param != null) {
                // The string is converted to the argument's declared type; a value that does not
                // convert surfaces as an exception from this call.
                ServiceArgument value = ServiceArgument.createConstantFromString(param.getString(), 
                        a.getType());
                value.setName(name);
               
                ret.put(OPTION_PREFIX + a.getName(), value);
            }            
        }

        /* second pass: look up the arguments by their names;
         * a value found here replaces the one found by alias */        
        for (int i = 0; i < sd.getArgumentCount(); i++) {
            ServiceArgument a = sd.getArgument(i);
            String name = a.getName();
            
            // Second pass by full name. It writes to the same key, so when both forms are given
            // the full-name value wins.
            CLQ.Parameter param = parser.lookup("-" + name, OPTION_PREFIX + name, //NOI18N
                      "", 2, false, false); //NOI18N
            
            if (param != null) {
                ServiceArgument value = ServiceArgument.createConstantFromString(param.getString(), 
                        a.getType());
                  value.setName(name);
                
                ret.put(OPTION_PREFIX + name, value);
            }            
        }
        
        return ret;        
    }
    
    /**
     * Parse arguments of a command into a Property object.
     * @param commandName name of the command
     * @param parser CLQ parser that contains the command arguments
     * @return Properties containing the command arguments
     * @throws ArgumentException throws if error during CLI parsing
     */
    private Properties parseCommandParameters(String commandName, CLQ parser)
            throws ArgumentException
    {
        Properties ret = new Properties();
        // Parameter definitions are taken from the command's class, looked up by the command name.
        CalculatorRunner.CalculatorParameter[] parameters = CalculatorRunner.getAllParameter(
                      (Class)commands.get(commandName), commandName);
        
        for(int i = 0; i < parameters.length; ++i) {
            // The declared count decides whether the parameter may also be given as a bare flag.
            int count = parameters[i].getParameterCount();
            
            CLQ.Parameter param = null;
            String value = null;
            
            // count of the option arguments is 2 at first.
            param = lookupParameter(parser, parameters[i], 2);
            // First tried as an option followed by a value. For example, "--limit 5" gives "5".
            if(param != null) {
                value = param.getString();
            } else if (count < 2) {
                // if the count of the optional arguments is 0 or 1 try to lookup boolean parameter.
                // if the value is not set it means its state is true.
                param = lookupParameter(parser, parameters[i], count);
                // Parameters with a count of 0 or 1 may appear without a value; their presence
                // alone means true.
                if(param != null) {
                    value = Boolean.TRUE.toString();
                }        
            } 

            if(param != null) {
                // Keys get the "--" prefix, which is the form later passed to
                // CalculatorRunner.setParameter.
                ret.put(OPTION_PREFIX + parameters[i].getName(), value);
            } 
        }        
        
        return ret;
    } 

    /**
     * Lookup parameter specified by command argument from the parser. 
     * @param parser parsed command line
     * @param arg the command parameter to look up
     * @param argCount argument count passed to the lookup
     * @return the found parameter or null
     * @throws ArgumentException throws if error during CLI parsing
     */
    private CLQ.Parameter lookupParameter(CLQ parser, CalculatorRunner.CalculatorParameter arg, int argCount) 
            throws ArgumentException
    {
        // The long name is tried first, so it takes precedence when both the long and the short
        // form are present.
        CLQ.Parameter param;
        
        // first check if the option is set with the long name of the parameter
        param = parser.lookup(OPTION_PREFIX + arg.getName(), 
                OPTION_PREFIX + arg.getName(), argCount, false, false);
        // if the long name is not set try to lookup the short name of the parameter.
        if (param == null) {
            // The short form is "-" plus the parameter's short name, looked up with the same
            // argument count.
            param = parser.lookup("-" + arg.getShortname(), 
                    "-" + arg.getShortname(), argCount, false, false);
        }
        
        return param;
    }
        
    
    /**
     * Processes all molecules provided by the passed <CODE>MolImporter</CODE>
     * array.
     * 
     * @param mis array of <CODE>MolImporter</CODE>
     */
    private void processMolecules(MolImporter[] mis) throws Exception {
        
        // Single test mode skips the thread pool entirely, runs everything on this thread and
        // returns.
        if (singleTestMode) {
            
            processMoleculesDirectly(mis);
            return;
        }
        
        // Each plugin that cannot repeat gets a pool of three instances per processor, for example
        // 12 on a four-processor machine.
        CalculatorInputProducer inputProducer = new CalculatorInputProducer(3 *
                CPU_COUNT, mis);
        // One composite work unit per input: one unit per plugin plus a final unit that passes the
        // molecule through.
        CalculatorWorkUnitFactory workUnitFactory = new CalculatorWorkUnitFactory(pluginConfigs.length);
            
        /*-------------------------------------------------------------
         *   Create the ConcurrentProcessor and fill the internal
         *   queue with plugins/MolImporters and start the processing
         *-------------------------------------------------------------*/
        ConcurrentProcessor processor = ConcurrentProcessors.create((CPU_COUNT == 1) ||
                !inputProducer.isMultiThreadedRun() ? 2 : 1,
                                                                   inputProducer, 
                                                                   workUnitFactory);       
        // The processor kind depends on whether more than one processor is available and whether
        // every plugin allows multi-threaded runs.
        processor.start();     

        try {

            // Each result is the composite unit's output array: the plugin results first and the
            // molecule last, as processResults expects.
            while (processor.hasNext()) {
                Object result = processor.getNext();
                CalculatorPlugin[] plugins = processResults(result);
                // Plugins used for the finished molecule go back to their pools, so the number of
                // live plugin instances stays bounded.
                inputProducer.reusePlugins(plugins);
            }
        } finally {
            /*-------------------------------------------------------------
             *   Clean up resources
             *-------------------------------------------------------------*/
            processor.cleanup();            

            // Importers and outputs are closed even when a molecule fails and the exception ends
            // the run.
            for (int i = 0; i < mis.length; i++) {
                mis[i].close();
            }            

            // The mode follows DIRECT_RUN. Only mode 1 also closes a file opened with -o.
            closeOutputs(DIRECT_RUN ? 1 : 2);
        }
    }
    
    /**
     * Process all molecules in a single-thread environment. 
     * Used in single test mode.
     * @param mis array of <CODE>MolImporter</CODE>
     */
    private void processMoleculesDirectly(MolImporter[] mis) throws Exception {
        // One plugin and one output per plugin, created once and reused for every molecule.
        CalculatorPlugin[] plugins = new CalculatorPlugin[pluginConfigs.length];
        outputs = new CalculatorPluginOutput[pluginConfigs.length];
        for (int i = 0; i < pluginConfigs.length; i++) {
            outputs[i] = createOutput(i);
            plugins[i] = outputs[i].getPlugin();
        }
        
        /*-------------------------------------------------------------
         *  Plugin, service and command results are in an Object array.
         *  see processResults()
         *-------------------------------------------------------------*/
        Object[] results = new Object[plugins.length + 1 + serviceNames.length + commandNames.length];
                
        // The results array holds one slot per plugin, service and command, plus a last slot for
        // the molecule, in the same order as tags.
        CalculatorMolInputProducer inputProducer = new CalculatorMolInputProducer(mis);
        try {    
            while (inputProducer.hasNext()) {
                Molecule inMol = (Molecule)inputProducer.getNext();
                
                /*-------------------------------------------------------------
                 *   Get the result of the plugins
                 *-------------------------------------------------------------*/
                for (int i = 0; i < plugins.length; i++) {
                    try {
                        // The timing covers only a successful run, which is logged against the
                        // plugin name.
                        long start = System.currentTimeMillis();
                        runPlugin(plugins[i], inMol);
                        // On success the plugin itself is the result; processResults reads the
                        // values through the plugin's output.
                        results[i] = plugins[i];
                        long end = System.currentTimeMillis();
                        logger.log(inMol, pluginConfigs[i].name, (end - start));
                    } catch (Exception e) {
                        // A failed plugin becomes a cached result with no values. The exception is
                        // wrapped in PluginExecutionException so processResults can recover the
                        // plugin, and the writers can rethrow the original cause.
                        results[i] = new CalculatorPluginCachedResults(
                                             outputs[i].getHeader(), 
                                             null, null, null,
                                             plugins[i].getResultMessage(),
                                             plugins[i].getRemark(),
                                             new PluginExecutionException(plugins[i], e),
                                             false);
                    }
                }
                
                /*-------------------------------------------------------------
                 *   Get the result of the services
                 *-------------------------------------------------------------*/
                for(int i = 0; i < serviceNames.length; ++i) {
                    try {
                        long start = System.currentTimeMillis();
                        ServiceDescriptor sd = (ServiceDescriptor)serviceDescriptors.get(serviceNames[i]);
                        // An unavailable service is logged and ends the whole run. The finally
                        // block below still closes the inputs and outputs.
                        if(!sd.isAvailable()) {
                            String errorMessage = "Unsupported service:\n" + //NOI18N
                                    stripHtmlTags(sd.getDescription());
                            logger.log(inMol, serviceNames[i], new String[] { errorMessage });
                            // an unsupported service stops the whole run
                            return;
                        }
                        // Builds the call arguments in the descriptor's order, so their positions
                        // match what the service handler expects.
                        List sArgs = sd.getArguments();
                        List resultArgs = new ArrayList();

                        for(Iterator iter = sArgs.iterator(); iter.hasNext();) {
                            ServiceArgument a = (ServiceArgument)iter.next();
                            if(!a.getType().equals(Molecule.class)) {
                                String key = OPTION_PREFIX + a.getName();

                                // For a non-molecule argument, a command-line value wins, then a
                                // Chemical Terms expression evaluated on the molecule, then the
                                // descriptor's default.
                                ServiceArgument recValue = (ServiceArgument)serviceParameters[i].get(key);
                                if(recValue != null) {
                                    resultArgs.add(recValue.getValue());
                                    continue;
                                }

                                if(a instanceof ChemicalTermsArgument) {
                                    ChemicalTermsArgument cta = (ChemicalTermsArgument)a;
                                    resultArgs.add(cta.evaluate(inMol));
                                    continue;
                                }

                                if(a.getValue() != null) {
                                    resultArgs.add(a.getValue());
                                    continue;
                                }

                                // An argument with no value from any source stops this service for
                                // this molecule. The catch below logs the error and leaves an
                                // empty result.
                                throw new ServiceException("Invalid method call.\n" +
                                        serviceHelp(sd));
                            } else {
                                // An argument of type Molecule is normally the input molecule
                                // itself, unless a Chemical Terms expression computes it from the
                                // input.
                                if(a instanceof ChemicalTermsArgument) {
                                    ChemicalTermsArgument cta = (ChemicalTermsArgument)a;
                                    resultArgs.add(cta.evaluate(inMol));
                                    continue;
                                }
                                
                                resultArgs.add(inMol);
                            }
                        }

                        // The handler gets the descriptor and the arguments as an array, in
                        // declaration order.
                        Object serviceResult = sd.getServiceHandler().callService(sd, resultArgs.toArray());

                        // The argument list is reused as a two-item result of service name and
                        // value, which processResults unpacks into a ServiceOutput.
                        resultArgs.clear();
                        resultArgs.add(serviceNames[i]);
                        resultArgs.add(serviceResult);
                        results[plugins.length + i] = resultArgs;
                        
                        long end = System.currentTimeMillis();
                        logger.log(inMol, serviceNames[i], (end - start));
                    } catch(Exception e) {
                        logger.log(inMol, serviceNames[i], e);
                        // A failed service still fills its slot with the name and an empty value,
                        // so the row keeps one cell per service.
                        results[plugins.length + i] = new ArrayList(Arrays.asList(serviceNames[i], "")); // no result
                    }
                }

                /*-------------------------------------------------------------
                 *   Get the result of the commands
                 *-------------------------------------------------------------*/
                for(int i = 0; i < commandNames.length; ++i) {
                    try {
                        long start = System.currentTimeMillis();
                        // A new runner is made for each molecule and command, so parameters set on
                        // it never carry over between molecules.
                        CalculatorRunner runnerInst = new CalculatorRunner();
                        Properties params = commandParameters[i];
                        Iterator it = params.keySet().iterator();
                        while(it.hasNext()) {
                            String key = (String)it.next();
                            runnerInst.setParameter(key, (String)params.get(key));
                        
                        }
                        
                        List resultArgs = new ArrayList();
                        // The command's header takes the place of the service name, so
                        // processResults builds a ServiceOutput labelled with the header.
                        resultArgs.add(runnerInst.getHeader(commandNames[i], 
                             (Class)commands.get(commandNames[i])));
                        resultArgs.add(runnerInst.runCommand(commandNames[i], 
                             (Class)commands.get(commandNames[i]), logger, new Molecule[] {inMol}));
                        results[plugins.length + serviceNames.length + i] = resultArgs;
                        
                        // A command that needs no header turns off both the header and the ID
                        // column. On the first molecule this happens before the header is written.
                        if(!runnerInst.needHeader()) {
                            showTableHeader = false;
                            showMoleculeId = false;
                        }
                        
                        long end = System.currentTimeMillis();
                        logger.log(inMol, commandNames[i], (end - start));
                    } catch(Exception e) {
                        logger.log(inMol, commandNames[i], e);
                        // On failure, the slot gets the command name and an empty result, in the
                        // same two-item form as a success.
                        results[plugins.length + serviceNames.length + i] = new ArrayList(Arrays.asList(commandNames[i], "")); // no result
                    }
                }
                
                /*-------------------------------------------------------------
                 *   Write the results
                 *-------------------------------------------------------------*/
                results[results.length - 1] = inMol;
                // The molecule goes in the last slot, which is where processResults looks for it.
                processResults(results);
            }
        } finally {
            for (int i = 0; i < mis.length; i++) {
                mis[i].close();
            }

            // Closing happens in finally, also after an early return for an unsupported service.
            closeOutputs(DIRECT_RUN ? 1 : 2);
        }
        
    }
    
    /**
     * @param inputStr text with HTML tags
     * @return the text with line breaks for br tags and without other tags
     */
    private static String stripHtmlTags(String inputStr) {
        // The first pattern turns br tags, including forms with backslashes after the '<', into
        // line breaks. The second removes any other tag.
        return inputStr.replaceAll("\\<\\\\*[bB][rR]>", "\n").replaceAll("<[^<]*>", ""); //NOI18N
    }

    /**
     * @param currentPlugin current plugin index
     * @return CalculatorPluginOutput
     */
    private CalculatorPluginOutput createOutput(int currentPlugin)
        throws PluginException, IOException {        
        // Each call creates a new plugin instance with its own output, so work units never share
        // one.
        CalculatorPlugin plugin = CalculatorPlugin.create(pluginConfigs[currentPlugin].className, 
              pluginConfigs[currentPlugin].classArgument);
        // plugin specific output class unless SDF output is requested
        CalculatorPluginOutput pluginOutput = createPluginOutput(plugin, !sdfOutput);
        pluginOutput.setPlugin(plugin);
        // The output's processed parameter set is what the plugin receives, as in getPluginOutput.
        pluginOutput.setParameters(pluginParameters[currentPlugin]);
        pluginOutput.setSeparator(separator);
        pluginOutput.setOutputStream(output);
        plugin.setParameters(pluginOutput.getPluginParameters());
        // The output is told the plugin's result types, which decide the value columns it writes.
        pluginOutput.setOutputParameters(plugin.getResultTypes());

        // Molecular or stream output has no row of values, so the ID column and the table header
        // are switched off for the whole run.
        if (pluginOutput.isMolecular() || pluginOutput.isStreamOutput()) {
            showMoleculeId = false;
            showTableHeader = false;
        }

        return pluginOutput;
    }

    /**
     * @param results list of the plugins/services in the order of plugin/service calculations
     */
    private void writeOutputHeader(CalculatorResultAccess[] results)
        throws Exception {

        String defaultMolFormat = null;

        // In table mode, the first service result that reports a result format sets the export
        // format.
        for (int i = 0; (i < results.length) && (defaultMolFormat == null);
               i++) {
            if (results[i] instanceof ServiceOutput && tableOutput) {
                defaultMolFormat = ((ServiceOutput)results[i]).getResultFormat();
            }
        }

        // Otherwise the table uses the plugin's molecular format, which may be null, and SDF or
        // MRV output uses its own format.
        if(defaultMolFormat == null) {
            defaultMolFormat = tableOutput ? molecularFormat : (sdfOutput ? "sdf" : "mrv"); //NOI18N
        }
        
        // With no format, no exporter is created, and the table writer then skips result
        // molecules.
        moleculeExporter = (defaultMolFormat != null)
                               ? new MolExporter(output, defaultMolFormat)
                               : null;

        if (tableOutput && showTableHeader) { //table output
            StringBuffer buffer = new StringBuffer();

            if (showMoleculeId) {
                // The ID column heading is the -i value when given, for example "smiles", or else
                // "id".
                buffer.append((idFormat != null) ? idFormat : "id"); //NOI18N
                buffer.append(separator);
            }

            for (int i = 0; i < results.length; i++) {
                if (i > 0) {
                    buffer.append(separator);
                }

                // One heading per result, in result order; a failed cached result supplies its
                // heading from the stored header.
                buffer.append(results[i].getHeader());
            }

            output.println(new String(buffer));
        }

        // The flag is set even when no header line is printed, so the exporter is created only
        // once.
        headerWritten = true;
    }

    /**
     * @param mode close mode passed to the outputs
     */
    private void closeOutputs(int mode) throws Exception {

        // Warnings are kept until the end of the run and shown only with -v.
        if (verbose && (warnings.length() > 0)) {
            System.err.println();
            System.err.println("Calculation warnings:"); //NOI18N
            System.err.println(new String(warnings));
        }

        // Null outputs come from repeatable plugins in the concurrent run; those have per-unit
        // outputs created by the factory.
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != null) {
                outputs[i].close(mode);
            }
        }

        // The exporter writes to the same print stream, so closing it with the mode handles the
        // stream too. Otherwise the table stream is flushed here.
        if (moleculeExporter != null) {
            moleculeExporter.close(mode);
        } else if (tableOutput) {
            output.flush();
            
            // Standard output is never closed here. A file given with -o is closed only in mode 1.
            if(outputParameter != null) {
                if(mode == 1) {
                    output.close();
                }
            }
        }
    }

    /**
     * @param mol input molecule
     * @return <CODE>String</CODE> molecule ID
     */
    private String moleculeId(Molecule mol) {

        String moleculeId = null;

        if (idFormat != null) { //format is given
            // The -i value is first tried as a property name, so an existing tag holding the ID is
            // used as it is.
            moleculeId = MPropHandler.convertToString(mol.properties(), idFormat);

            // When no such property exists, the value is treated as a molecule format and the
            // molecule is exported in it.
            if (moleculeId == null) {
                String count = mol.getProperty(MOL_COUNT_PROPERTY);
                try {
                    // The internal counter property is cleared before export, so it does not
                    // appear in the generated ID.
                    mol.setProperty(MOL_COUNT_PROPERTY, null);
                    moleculeId = MolExporter.exportToFormat(mol, idFormat);
                } catch (Exception e) {
                    // If export fails, the counter is restored and the 1-based input index is used
                    // as the ID. A warning is added and the problem is logged.
                    mol.setProperty(MOL_COUNT_PROPERTY, count);
                    moleculeId = MPropHandler.convertToString(mol.properties(), MOL_COUNT_PROPERTY);
                    warnings.append(NEWLINE + moleculeId +
                        ":\tCould not determine molecule ID - " + e); //NOI18N
                    logger.log(mol, null, new String[] { "Could not determine molecule ID" });
                }
            }
        } else { //id numbers from input file order
            // Without -i, the ID is the input position set by the molecule reader, for example "3"
            // for the third molecule read.
            moleculeId = MPropHandler.convertToString(mol.properties(), MOL_COUNT_PROPERTY);
        }

        return moleculeId;
    }

    /**
     * @param results array containing plugin, service and command results in that order. Molecule is the last element.
     * @return array of the processed plugins
     */
    private CalculatorPlugin[] processResults(Object results)
        throws Exception
    {
        // The last element of the array is always the input molecule; all the others are results.
        Object[] resultList = (Object[]) results;
        int resultNum = resultList.length - 1;
        Molecule mol = (Molecule) resultList[resultNum];
        CalculatorPlugin[] plugins = new CalculatorPlugin[resultNum];
        // calculator result access objects for sdf and plugin results
        CalculatorResultAccess[] resultAccessors = new CalculatorResultAccess[resultNum];
        

        for (int i = 0; i < resultNum; i++) {
            // A plugin result is attached to the plugin's output, which then serves as the result
            // accessor for the writers.
            if (resultList[i] instanceof CalculatorPlugin) {            
                // Plugin
                plugins[i] = (CalculatorPlugin) resultList[i];
                outputs[i].setPlugin(plugins[i]);
                resultAccessors[i] = outputs[i];
            } else if (resultList[i] instanceof List) {
                // service result
                String name = (String)((List)resultList[i]).remove(0);
                // Service and command results arrive as a name and value pair. Both are removed
                // from the list, so the list is empty afterwards.
                Object value = ((List)resultList[i]).remove(0);
                resultAccessors[i] = new ServiceOutput(name, value);
            } else {
                // plugin cached result or failed result
                resultAccessors[i] = (CalculatorResultAccess) resultList[i];            
                // A failed plugin's instance is recovered from the wrapped exception, so it can
                // still go back to its pool.
                if(resultAccessors[i].getThrowable() instanceof PluginExecutionException) {
                    // PluginCachedResult has no plugin object.
                    plugins[i] = ((PluginExecutionException)resultAccessors[i].getThrowable()).getPlugin();                
                }                
            }                        
        }

        try {
            // The header is written from the first molecule's result accessors, which fixes the
            // exporter and the columns for the whole run.
            if (!headerWritten) {
                writeOutputHeader(resultAccessors);
            }

            // The result form chosen in initialize decides which writer handles every molecule.
            if (tableOutput) {
                writeTableRow(resultAccessors, mol);
            } else if (sdfOutput) { //SDF output
                writePropertyRow(resultAccessors, mol);
            } else { //MRV output
                writeResultMolecules(resultAccessors, mol);
            }
        } finally {
            // disconnect the plugins from the outputs
            for (int i = 0; i < resultNum; ++i) {
                // Only plugin slots have outputs; service and command slots lie beyond the outputs
                // array.
                if(i < outputs.length && outputs[i] != null) {
                    // In the concurrent run, the plugin is detached because it returns to a pool
                    // and may be used for another molecule. In single test mode the same plugin
                    // stays attached.
                    if(!singleTestMode) {
                        outputs[i].setPlugin(null);                      
                    }
                    // Clears any stored error so it cannot carry over to the next molecule's
                    // result.
                    outputs[i].setThrowable(null);
                }
            }
        }

        return plugins;
    }

    /**
     * Writes the results of a molecule as a table row.
     *
     * @param       results result accessors
     * @param       mol input molecule
     */
    private void writeTableRow(CalculatorResultAccess[] results, Molecule mol)
        throws Exception {
        String resultString = null;

        StringBuffer buffer = new StringBuffer();

        // The ID column is written only when it is shown, which keeps the rows aligned with the
        // header.
        if (showMoleculeId) {
            buffer.append(moleculeId(mol));
            buffer.append(separator);
        }
        try {
            // The separator is appended before each result other than the first. A skipped result
            // therefore leaves an empty cell and keeps the columns aligned.
            for (int i = 0; i < results.length; i++) {
                if (i > 0) {
                    buffer.append(separator);
                }
                // Result index to name: plugin names come first, then services, then commands. For
                // example, with two plugins and one service, index 2 is that service.
                String methodName = null;
                if(i < commandLineNames.length) {
                    methodName = commandLineNames[i];
                } else if(i < (serviceNames.length + commandLineNames.length)) {
                    methodName = serviceNames[i - commandLineNames.length];
                } else {
                    methodName = commandNames[i - (serviceNames.length + commandLineNames.length)];
                }
                try {
                    
                    // A stored failure is rethrown here, so it goes through the same catch blocks
                    // as a failure raised while reading the result.
                    throwIfFailed(results[i]);

                    // Result molecules are exported before the text value; molecules without
                    // coordinates are cleaned to 2D when the exporter allows it.
                    if(moleculeExporter != null) {
                        boolean cleanable = moleculeExporter.isCleanable();
                        Molecule[] molecules = results[i].getResultMolecules(mol);
                        if(molecules != null) {
                            for (Molecule mol2 : molecules) {
                                if (cleanable && mol2.getDim() == 0) {
                                    mol2.clean(2, null);
                                }
                                try {
                                    moleculeExporter.write(mol2);
                                } catch(IOException  e) {
                                    // report export errors as plugin errors
                                    throw new PluginException(e);
                                }
                            }
                        }
                    }

                    // The text result and its status are logged only after the molecules have been
                    // exported.
                    resultString = results[i].getResult(mol);
                    logResultStatus(mol, methodName, results[i]);
                } catch(PluginException e) {
                    // A PluginException is recorded as a warning and leaves the cell empty; the
                    // row continues.
                    logPluginError(mol, methodName, e);
                    continue;
                } catch(Throwable e) {
                    logError(mol, methodName, e);

                    // Other errors give "name:FAILED" in the cell when errors are ignored.
                    // Otherwise the run stops with an ExecutionException.
                    if (ignoreErrors) {                    
                        resultString = methodName + ":FAILED"; //NOI18N
                    } else {
                        throw new ExecutionException(e);
                    }
                }

                buffer.append(resultString);
            }
        } finally {
            // The row is printed in finally, so the values gathered before an error still reach
            // the output.
            if (buffer.length() > 0) {
                output.println(new String(buffer));
            }

            // Standard output is flushed after each row so results appear as they are computed. A
            // file is flushed only at close.
            if (outputParameter == null) { //flush the standard output after each row
                output.flush();
            }
        }
    }

    /**
     * Writes the results as SDF properties of the input molecule.
     * 
     * @param results result accessors
     * @param mol input molecule
     */
    private void writePropertyRow(CalculatorResultAccess[] results, Molecule mol)
        throws Exception {

        String resultString = null;

        for (int i = 0; i < results.length; i++) {
            String methodName = null;
            // Same index to name mapping as in writeTableRow.
            if(i < commandLineNames.length) {
                methodName = commandLineNames[i];
            } else if(i < (serviceNames.length + commandLineNames.length)) {
                methodName = serviceNames[i - commandLineNames.length];
            } else {
                methodName = commandNames[i - commandLineNames.length - serviceNames.length];
            }      
            
            try {
                throwIfFailed(results[i]);
                resultString = results[i].getResult(mol);
                logResultStatus(mol, methodName, results[i]);
            } catch (PluginException e) {
                // A plugin error leaves this result's tag untouched and moves on to the next one.
                logPluginError(mol, methodName, e);
                continue;
            } catch (Throwable e) {
                logError(mol, methodName, e);

                // When errors are ignored, a failed result writes "FAILED" into its tag.
                if (ignoreErrors) {                                      
                    resultString = "FAILED"; //NOI18N
                } else {
                    throw new ExecutionException(e);
                }
            }

            // A tag that already holds data, for example one read from the input file, gets the
            // new value appended on its own line.
            String data = mol.getProperty(tags[i]);

            if (data == null) {
                data = resultString;
            } else {
                data += "\n" + resultString; //NOI18N
            }

            mol.setProperty(tags[i], data);
        }

        // Molecules without coordinates are cleaned to 2D before SDF export.
        if (mol.getDim() == 0) {
            mol.clean(2, null);
        }
        // The counter property is removed so it is not written as an SDF tag. Its value is kept
        // only to name the molecule if export fails.
        String mid = mol.getProperty(MOL_COUNT_PROPERTY);
        mol.setProperty(MOL_COUNT_PROPERTY, null);
        writeMolecule(mol, mid);
    }

    /**
     * Writes the result molecules.
     *
     * @param       results result accessors
     * @param       mol molecule
     */
    private void writeResultMolecules(CalculatorResultAccess[] results, Molecule mol)
        throws Exception {

        // In MRV mode each calculation contributes its own result molecule, written in result
        // order.
        for (int i = 0; i < results.length; i++) {
            String methodName = null;
            if(i < commandLineNames.length) {
                methodName = commandLineNames[i];
            } else if(i < (serviceNames.length + commandLineNames.length)) {
                methodName = serviceNames[i - commandLineNames.length];
            } else {
                methodName = commandNames[i - commandLineNames.length - serviceNames.length];
            }
            try {
                throwIfFailed(results[i]);
                // A missing result molecule is not an error: it is recorded as a warning and
                // logged, and nothing is written.
                Molecule resMol = results[i].getResultMolecule(mol);               
                if(resMol != null) {
                    if (resMol.getDim() == 0) {
                        resMol.clean(2, null);
                    }
                    moleculeExporter.write(resMol);
                } else {
                    warnings.append(NEWLINE + moleculeId(mol) +
                                         "\t" + methodName + ": " +  "no result molecule available"); //NOI18N
                    logger.log(mol, methodName, new String[] { "no result molecule available" });
                }

                logResultStatus(mol, methodName, results[i]);
            } catch (PluginException e) {
                logPluginError(mol, methodName, e);
                continue;
            } catch (Throwable e) {
                logError(mol, methodName, e);

                // When errors are ignored, a failed result writes nothing for this calculation.
                if (ignoreErrors) {
                    // nothing to write
                    continue;
                } else {
                    throw new ExecutionException(e);
                }
            }
        }
    }
    
    /**
     * Rethrows the error stored in the result access, unwrapping plugin
     * execution errors.
     */
    private static void throwIfFailed(CalculatorResultAccess result) throws Throwable {
        // Unwraps PluginExecutionException so the cause is what gets rethrown, and the writers'
        // catch blocks see the real error type.
        Throwable th = result.getThrowable();
        if(th != null) {
            if(th instanceof PluginExecutionException) {
                th = th.getCause();
            } 
            throw th;
        }         
    }

    /**
     * @param mol input molecule
     * @param methodName name of the method
     * @param pex exception object
     */
    private void logPluginError(Molecule mol, String methodName, PluginException pex) {
        // Plugin errors are always added to the warnings, which are shown at the end in verbose
        // mode, and are always logged.
        String molId = moleculeId(mol);
        warnings.append(NEWLINE + molId + "\t" + methodName + ": " + 
                        pex.getMessage());
        
        logger.log(mol, methodName, pex);
    }
    
    /**
     * @param mol input molecule
     * @param methodName name of the method
     * @param e exception object
     */
    private void logError(Molecule mol, String methodName, Throwable e)
        throws Exception {
        String molId = moleculeId(mol);

        // For other errors the warning is added only when errors are ignored; otherwise the run
        // stops and the error is reported anyway.
        if (ignoreErrors) {            
            warnings.append(NEWLINE + molId + "\t" + methodName + ": " + 
                    e.getMessage());
        } 

        logger.log(mol, methodName, e);        
    }
    
    /**
     * @param mol input molecule
     * @param methodName name of the method
     * @param results result access to check
     */
    private void logResultStatus(Molecule mol, String methodName, CalculatorResultAccess results) {
        String molId = moleculeId(mol);

        // A result that is not OK still has its value written; the message is only recorded and
        // logged.
        if (results.isOK() == false) {
            warnings.append(NEWLINE + molId + ":\t" + methodName + //NOI18N
                            ": " + results.getResultMessage()); //NOI18N
            logger.log(mol, methodName, new String[] { results.getResultMessage() });
        }

        // A non-null remark is recorded the same way, whether the result is OK or not.
        String plRemark = results.getRemark();

        if (plRemark != null) {
            warnings.append(NEWLINE + molId + ":\t" + methodName + ": " + //NOI18N
                            plRemark); //NOI18N
            logger.log(mol, methodName, new String[] { plRemark });
        }
    }

    /**
     * Command line entry point.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) throws Exception {
        try {
            // Running with no arguments prints the full help and the grouped list of calculations.
            if (args.length == 0) {
                System.out.println(HELP_TEXT + availableCalculationsHelp(pluginConfigTable) + EXAMPLES_TEXT);
                return;
            }

            CLQ clq = new CLQ(args, null);
            // All calculation names are located first; everything before the first one is a global
            // option or input.
            int[] calculationIndices = findAllCalculationIndices(args, pluginConfigTable,
                    serviceDescriptors, commands);
            int calculationNum = calculationIndices.length;

            // Without any calculation name, -h prints help, -T points to the separate training
            // tool, and anything else prints the calculation list as an error.
            if (calculationNum == 0) {
                if (clq.lookup("-h", "--help", "", 1, false, false) != null) { //NOI18N
                    System.out.println(HELP_TEXT + availableCalculationsHelp(pluginConfigTable) + EXAMPLES_TEXT);
                    return;
                }
                if (clq.lookup("-T", "--generate-training-data", "", 1, false, false) != null) { //NOI18N
                    System.err.println("Use \"cxtrain\" command line application or Instant JChem for prediction training."); //NOI18N
                    return;
                }
                System.err.println("Calculation name is not found."); //NOI18N
                System.err.println(availableCalculationsHelp(pluginConfigTable));
                return;
            }

            // arguments before the first calculation are global options
            int firstIndex = calculationIndices[0];
            // For example, in "-S mols.sdf logp -p 3" the first calculation is at index 2, so the
            // global arguments are "-S mols.sdf".
            String[] globalArgs = new String[firstIndex];
            System.arraycopy(args, 0, globalArgs, 0, firstIndex);

            String[] calculationNames = new String[calculationNum];
            String[][] calculationArgs = new String[calculationNum][];
            // Each calculation gets the tokens up to the next calculation name; the names are
            // lower-cased.
            splitCalculationArguments(args, calculationIndices, calculationNum,
                    calculationNames, calculationArgs);

            List pluginNameList = new ArrayList();
            List serviceNameList = new ArrayList();
            List commandNameList = new ArrayList();
            List pluginArgList = new ArrayList();
            List serviceArgList = new ArrayList();
            List commandArgList = new ArrayList();
            // Splits the calculations by kind while keeping their command-line order within each
            // kind.
            sortCalculations(calculationNames, calculationArgs, pluginNameList, serviceNameList,
                    commandNameList, pluginArgList, serviceArgList, commandArgList);

            String[] pluginNames = (String[]) pluginNameList.toArray(new String[0]);
            String[] serviceNames = (String[]) serviceNameList.toArray(new String[0]);
            String[] commandNames = (String[]) commandNameList.toArray(new String[0]);
            String[][] pluginArgs = (String[][]) pluginArgList.toArray(new String[0][]);
            String[][] serviceArgs = (String[][]) serviceArgList.toArray(new String[0][]);
            String[][] commandArgs = (String[][]) commandArgList.toArray(new String[0][]);

            CLQ globalClq = new CLQ(globalArgs, null);
            // A null parser array means a section asked for -h and its help was printed, so the
            // run ends without processing.
            CLQ[] pluginParsers = createParsers(pluginNames, pluginArgs);
            CLQ[] serviceParsers = createParsers(serviceNames, serviceArgs);
            CLQ[] commandParsers = createParsers(commandNames, commandArgs);

            // help was printed
            if (pluginParsers == null || serviceParsers == null || commandParsers == null) {
                return;
            }

            Calculator calculator = new Calculator();

            // A logger set with setLogger is kept and is not closed here; otherwise the command
            // line decides the logger.
            if (!externalLogger) {
                logger = createLogger(globalClq, args, calculator);
            }

            try {
                // Expected failures such as bad arguments, missing files and plugin or service
                // errors are printed as messages; anything else gets a stack trace.
                calculator.initialize(globalClq, pluginParsers, pluginNames,
                        serviceParsers, serviceNames, commandParsers, commandNames);
            } catch (ServiceException e) {
                System.err.println(e.getMessage());
            } catch (PluginException e) {
                System.err.println(e);
            } catch (FileNotFoundException | ArgumentException e) {
                System.err.println(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (ArgumentException e) {
            System.err.println(e.getMessage());
        } finally {
            // The logger created from the command line is always closed, even when the run failed.
            if (!externalLogger) {
                logger.close();
            }
        }
    }

    /**
     * Creates the logger from the global command line options.
     *
     * @param clq global options
     * @param args all command line arguments
     * @param calculator the calculator to switch to single test mode if
     *        time logging is requested
     * @return the logger
     * @throws ArgumentException if error during CLI parsing
     */
    private static CalculatorLogger createLogger(CLQ clq, String[] args, Calculator calculator)
            throws ArgumentException {
        // Logging options are read from the global section only.
        CLQ.Parameter logFileParam = clq.lookup("--log", "--log", 2, false, false); //NOI18N
        CLQ.Parameter logLevelParam = clq.lookup("--log-level", "--log-level", 2, false, false); //NOI18N
        CLQ.Parameter logOptionsParam = clq.lookup("--log-options", "--log-options", 2, false, false); //NOI18N

        // The log level defaults to ERROR when --log-level is absent.
        String logLevel = logLevelParam == null
                ? CalculatorLogger.Level.ERROR.toString() : logLevelParam.getString();
        String[] logOptions = logOptionsParam == null
                ? null : logOptionsParam.getString().split(","); //NOI18N
        // An empty format means the default: "smarts" for standard error, "sdf" for a log file.
        String logFormat = getLogOption(logOptions, "format"); //NOI18N

        // A database logger, when requested, takes the place of the stream and file loggers.
        CalculatorLogger calculatorLogger = createDbLogger(clq);

        if (calculatorLogger == null) {
            if (logFileParam == null) {
                calculatorLogger = new CalculatorLogger(System.err,
                        logFormat.length() > 0 ? logFormat : "smarts"); //NOI18N
            } else {
                calculatorLogger = new CalculatorLogger(logFileParam.getString(),
                        logFormat.length() > 0 ? logFormat : "sdf"); //NOI18N
            }
        }

        // The complete command line is passed to the logger, and the level is applied whichever
        // kind of logger was created.
        calculatorLogger.setCommandLineParameters(args);
        calculatorLogger.setLogLevel(logLevel);

        // Time logging also forces single test mode, so each timing covers one calculation running
        // on its own.
        if (getLogOption(logOptions, "time").length() > 0) { //NOI18N
            calculatorLogger.setTimeLogging(true);
            calculator.singleTestMode = true;
        }

        // Only calculations that take longer than the limit are logged with their time. For
        // example, "timelimit=500" sets 500.
        String timeLimit = getLogOption(logOptions, "timelimit"); //NOI18N

        if (timeLimit.length() > 0) {
            int limit = 0;
            try {
                // A limit that is not a number is treated as 0.
                limit = Integer.parseInt(timeLimit);
            } catch (NumberFormatException e) {
                // an invalid limit means 0
            }
            calculatorLogger.setTimeLimit(limit);
        }

        return calculatorLogger;
    }

    /**
     * @param clq global options
     * @return a database logger if <tt>--logdb</tt> is given, null otherwise
     * @throws ArgumentException if error during CLI parsing
     */
    private static CalculatorLogger createDbLogger(CLQ clq) throws ArgumentException {
        // Without --logdb there is no database logger, and createLogger falls back to a stream or
        // file logger.
        CLQ.Parameter param = clq.lookup("--logdb", "--logdb", 2, false, false); //NOI18N

        if (param == null) {
            return null;
        }

        return new DBLogger(param.getString(), "root", "DB_PASSWORD_PLACEHOLDER"); //NOI18N
    }

    /**
     * @param options logger options
     * @param name option name
     * @return the value after '=', "true" if the option has no value,
     *         empty string if the option is missing
     */
    private static String getLogOption(String[] options, String name) {
        // Returns "" when no options were given, so callers can test length() > 0 without checking
        // for null.
        if (options == null) {
            return "";
        }

        for (int i = 0; i < options.length; i++) {
            // Options are matched by prefix against the lower-cased name.
            if (options[i].startsWith(name.toLowerCase())) {
                int idx = options[i].indexOf('=');

                // "timelimit=500" gives "500", while a bare "time" gives "true", so a flag with no
                // value is still non-empty.
                if (idx > 0 && idx < options[i].length()) {
                    return options[i].substring(idx + 1);
                }

                return "true"; //NOI18N
            }
        }

        return "";
    }

    /**
     * Creates the parsers of the calculation arguments and prints the help
     * of the calculations where it is requested.
     *
     * @param names calculation names
     * @param args arguments of the calculations
     * @return the parsers, or null if help was printed
     * @throws ArgumentException if error during CLI parsing
     */
    private static CLQ[] createParsers(String[] names, String[][] args) throws ArgumentException {
        int num = names.length;
        CLQ[] parsers = new CLQ[num];
        boolean helpPrinted = false;

        for (int i = 0; i < num; i++) {
            // Each calculation section is parsed on its own, so the same option name can differ
            // between calculations.
            parsers[i] = new CLQ(args[i], null);

            // Help is looked up in plugins, then services, then commands, and printed for every
            // section that asks for it.
            if (parsers[i].lookup("-h", "--help", "", 1, false, false) != null) { //NOI18N
                PluginConfig config = (PluginConfig) pluginConfigTable.get(names[i]);

                if (config != null) {
                    System.out.println(pluginHelp(config));
                } else if (serviceDescriptors.get(names[i]) != null) {
                    System.out.println(serviceHelp((ServiceDescriptor) serviceDescriptors.get(names[i])));
                } else if (commands.get(names[i]) != null) {
                    System.out.println(CalculatorRunner.getHelpText((Class) commands.get(names[i]), names[i]));
                }

                helpPrinted = true;
            }
        }

        // Returns null after any help output, which tells main to stop before processing.
        return helpPrinted ? null : parsers;
    }

    /**
     * Sorts the calculations into plugins, commands and services.
     */
    private static void sortCalculations(String[] names, String[][] args,
            List pluginNames, List serviceNames, List commandNames,
            List pluginArgs, List serviceArgs, List commandArgs) {
        for (int i = 0; i < names.length; i++) {
            // The kind is decided by name: plugins first, then commands, and anything else is
            // treated as a service.
            if (pluginConfigTable.containsKey(names[i].toLowerCase())) {
                pluginNames.add(names[i]);
                pluginArgs.add(args[i]);
            } else if (commands.containsKey(names[i].toLowerCase())) {
                commandNames.add(names[i]);
                commandArgs.add(args[i]);
            } else {
                serviceNames.add(names[i]);
                serviceArgs.add(args[i]);
            }
        }
    }

    /**
     * Splits the command line into calculation names and the arguments
     * following each calculation name.
     *
     * @param args command line arguments
     * @param indices indices of the calculation names
     * @param num number of calculations
     * @param names receives the lower case calculation names
     * @param calculationArgs receives the arguments of the calculations
     */
    private static void splitCalculationArguments(String[] args, int[] indices, int num,
            String[] names, String[][] calculationArgs) {
        for (int i = 0; i < num; i++) {
            // Names are lower-cased here, so later lookups in the lower-cased tables match.
            names[i] = args[indices[i]].toLowerCase();
            // A calculation's arguments run up to the next name, or to the end for the last one.
            // For example, indices 2 and 5 in eight arguments give 2 and 2 arguments.
            int argNum = i < num - 1
                    ? indices[i + 1] - indices[i] - 1
                    : args.length - indices[i] - 1;
            calculationArgs[i] = new String[argNum];
            System.arraycopy(args, indices[i] + 1, calculationArgs[i], 0, argNum);
        }
    }

    /**
     * Sets the logger used instead of the one created from the command line.
     *
     * @param calculatorLogger the logger
     */
    static void setLogger(CalculatorLogger calculatorLogger) {
        // Marks the logger as external, so main neither replaces it nor closes it.
        logger = calculatorLogger;
        externalLogger = true;
    }

    /**
     * Creates a composite work unit per thread, with one unit per plugin followed by a
     * pass-through unit for the molecule.
     */
    class CalculatorWorkUnitFactory implements WorkUnitFactory {
        private int unitCount = 0;

        public CalculatorWorkUnitFactory(int unitCount) {
            this.unitCount = unitCount;
        }

        public WorkUnit createWorkUnit() throws Exception {
            WorkUnit[] workUnits = new WorkUnit[unitCount + 1];

            for (int i = 0; i < unitCount; i++) {
                // A null output marks a repeatable plugin; its unit gets its own plugin and
                // output, created through createOutput.
                if (outputs[i] == null) {
                    workUnits[i] = new DefaultPluginWorkUnit(createOutput(i), 
                            tableOutput || sdfOutput);
                } else {
                    // Other plugins arrive with the input from their pools, so their unit does not
                    // own a plugin of its own.
                    workUnits[i] = new ReusablePluginWorkUnit();
                }
            }

            // The last unit passes the molecule through, so it ends up last in the composite
            // result.
            workUnits[unitCount] = new SimpleWorkUnit();

            return new CalculatorWorkUnit(workUnits);
        }
    }

    /**
     * Returns its input unchanged; it carries the molecule to the end of the composite result
     * array.
     */
    static class SimpleWorkUnit implements WorkUnit {
        private Object input = null;

        @Override
        public void setInput(Object input) throws ExecutionException {
            this.input = input;
        }

        @Override
        public Object call() throws Exception {
            return input;
        }
    }

    /**
     * Spreads one input array over its units: the last array element is the molecule and the
     * others are per-plugin inputs.
     */
    static class CalculatorWorkUnit extends CompositeWorkUnit {
        public CalculatorWorkUnit(WorkUnit[] workUnits) {
            super(workUnits);
        }

        @Override
        public void setInput(Object inputs) throws ExecutionException {
            Object[] inputArray = (Object[]) inputs;

            // the molecule is the last input
            int pLen = workUnits.length - 1;
            // The molecule's index equals the number of plugin units, one less than the number of
            // units.
            Object mol = inputArray[pLen];

            for (int i = 0; i < pLen; i++) {
                // A pooled plugin is given together with the molecule as a pair. A repeatable
                // plugin, whose input is null, gets the molecule alone.
                if (inputArray[i] != null) {
                    workUnits[i].setInput(new Object[] { inputArray[i], mol });
                } else {
                    workUnits[i].setInput(mol);
                }
            }

            // The pass-through unit receives only the molecule.
            workUnits[pLen].setInput(mol);
        }
    }

    /**
     * Hands out pooled plugin instances that were created ahead of time and returned through
     * reuse.
     */
    class PluginInputProducer extends ReusableInputProducer {
        private String className = null;
        private String classArgument = null;
        private Properties pluginParameters = null;

        public PluginInputProducer(Object[] objs, String className,
            String classArgument, Properties pluginParameters) {
            super(objs);
            this.className = className;
            this.classArgument = classArgument;
            this.pluginParameters = pluginParameters;
        }

        /**
         * Creates a new plugin with the shared parameters. It returns null when creation fails,
         * which the work unit then receives as a missing plugin.
         */
        protected Object createInput() {
            try {
                CalculatorPlugin plugin = CalculatorPlugin.create(className, 
                      classArgument);
                plugin.setParameters(pluginParameters);

                return plugin;
            } catch (PluginException e) {
                return null;
            }
        }
    }

    /**
     * Used for repeatable plugins: it always has a next input, and that input is always null.
     */
    class NullInputProducer implements InputProducer {
        @Override
        public boolean hasNext()
            throws InterruptedException, ExecutionException {
            return true;
        }

        @Override
        public Object getNext()
            throws InterruptedException, ExecutionException {
            return null;
        }
    }

    /**
     * Combines one input source per plugin with the molecule reader, so each input is an array of
     * plugins followed by a molecule.
     */
    class CalculatorInputProducer extends CompositeInputProducer {
        private boolean multiThreadedRun = true;

        /**
         * Fills the outputs array as it goes, so the factory and processResults depend on this
         * constructor having run first.
         */
        CalculatorInputProducer(int instanceNum, MolImporter[] mi)
            throws PluginException, IOException {
            outputs = new CalculatorPluginOutput[pluginConfigs.length];

            InputProducer[] inputProducers = new InputProducer[pluginConfigs.length +
                    1];

            for (int i = 0; i < pluginConfigs.length; i++) {
                CalculatorPlugin plugin = CalculatorPlugin.create(pluginConfigs[i].className,
                                                                  pluginConfigs[i].classArgument);

                // A repeatable plugin needs no pool. Its output stays null, which tells the
                // factory to build a self-contained work unit for it.
                if (plugin.canRepeat()) {
                    inputProducers[i] = new NullInputProducer();
                    outputs[i] = null;
                } else {
                    // A pool of instanceNum instances: the first created instance is reused as the
                    // template for the output and the result types.
                    CalculatorPlugin[] plugs = new CalculatorPlugin[instanceNum];
                    plugs[0] = plugin;

                    for (int j = 1; j < instanceNum; j++) {
                        plugs[j] = CalculatorPlugin.create(pluginConfigs[i].className,
                                                           pluginConfigs[i].classArgument);
                    }

                    // As in createOutput, the plugin-specific output class is used unless SDF
                    // output is requested.
                    outputs[i] = createPluginOutput(plugin, !sdfOutput);
                    outputs[i].setParameters(pluginParameters[i]);

                    Properties props = outputs[i].getPluginParameters();
                    outputs[i].setSeparator(separator);
                    outputs[i].setOutputStream(output);

                    // All pool members share the same prepared parameter set, so every instance
                    // computes the same way.
                    for (int j = 0; j < instanceNum; j++) {
                        plugs[j].setParameters(props);
                    }

                    outputs[i].setOutputParameters(plugin.getResultTypes());

                    if (outputs[i].isMolecular() || outputs[i].isStreamOutput()) {
                        showMoleculeId = false;
                        showTableHeader = false;
                    }

                    inputProducers[i] = new PluginInputProducer(plugs,
                            pluginConfigs[i].className, pluginConfigs[i].classArgument,
                            props);
                    // The molecular format is cleared for pooled plugins, so the table's exporter
                    // is not created from their format parameter.
                    molecularFormat = null;
                }

                // The run is multi-threaded only if every plugin allows it; a single plugin that
                // does not changes the processor choice.
                multiThreadedRun = multiThreadedRun &&
                                   plugin.isMultiThreadedRunEnabled();
            }

            // The molecule reader comes last, matching the molecule's position at the end of each
            // input array.
            inputProducers[pluginConfigs.length] = new CalculatorMolInputProducer(mi);

            setInputProducers(inputProducers);
        }

        /**
         * Only slots with a pool take plugins back; repeatable plugins and service slots are
         * skipped.
         */
        public void reusePlugins(CalculatorPlugin[] plugins) {
            for (int i = 0; i < plugins.length; i++) {
                if (inputProducers[i] instanceof PluginInputProducer) {
                    ((PluginInputProducer) inputProducers[i]).reuse(plugins[i]);
                }
            }
        }

        boolean isMultiThreadedRun() {
            return multiThreadedRun;
        }
    }

    /**
     * Reads molecules from all importers and numbers them in reading order, starting at 1.
     */
    class CalculatorMolInputProducer extends MolInputProducer {
        private int moleculeCount = 0;

        public CalculatorMolInputProducer(MolImporter[] mis) {
            super(mis);
        }

        /**
         * With ignoreErrors set, unreadable records are skipped and the next record is tried, so
         * the stream goes on past bad entries.
         */
        protected Molecule read(MolImporter mi) throws IOException {
            if (ignoreErrors) {
                while (true) {
                    try {
                        return readMolecule(mi);
                    } catch (IOException e) {
                        continue;
                    }
                }
            }

            return readMolecule(mi);
        }
        /**
         * @param mi MolImporter
         * @return Molecule
         * @throws IOException 
         */
        private Molecule readMolecule(MolImporter mi) throws IOException {
            // Null from the importer means it has no more molecules, and is passed on without
            // being counted.
            Molecule mol = null;
            try {
                mol = mi.read();

            } catch (IOException e) {
                // Failed reads are counted too, so the numbers of the molecules that follow still
                // match their positions in the input.
                moleculeCount++;
                System.err.println("Error reading molecule: " + moleculeCount); //NOI18N
                System.err.println(e);
                throw e;
            }
            
            if (mol != null) {
                moleculeCount++;
                // The number is stored as a property and is used later for molecule IDs and
                // messages.
                mol.setProperty(MOL_COUNT_PROPERTY, String.valueOf(moleculeCount));
            }
            return mol;
        }
    }

    /**
     * Immutable data from one record of the plugin configuration files.
     */
    private static class PluginConfig {
        String name = null;
        String className = null;
        String classArgument = null;
        String group = null;
        String parameterSpec = null;
        String tagSuffix = null;
        String description = null;
        String optionHelp = null;
        String example = null;

        /**
         * Creates a new PluginConfig object.
         * 
         * @param name name of the plugin
         * @param className name of the implementation class
         * @param classArgument argument of the implementation class
         * @param group group the plugin belongs to
         * @param parameterSpec argument specification
         * @param tagSuffix default tag name
         * @param description description of the plugin
         * @param optionHelp plugin help
         * @param example example for calling the plugin
         */
        public PluginConfig(String name, String className,
            String classArgument, String group, String parameterSpec,
            String tagSuffix, String description, String optionHelp,
            String example) {
            this.name = name;
            this.className = className;
            this.classArgument = classArgument;
            this.group = group;
            this.parameterSpec = parameterSpec;
            this.tagSuffix = tagSuffix;
            this.description = description;
            this.optionHelp = optionHelp;
            this.example = example;
        }

        /**
         * @return array of parameters of the plugin
         *         type; entry: {short name, full name, default value}
         */
        public String[][] getParameterSpecs() {

            // A null or blank spec means the plugin has no options; parsePluginParameters then
            // returns an empty set.
            if ((parameterSpec == null) ||
                  (parameterSpec.trim().length() == 0)) {
                 return null;
            }

            // split plugin specification into parameter specs
            StringTokenizer stok = new StringTokenizer(parameterSpec, ";"); //NOI18N

            // Each ';'-separated entry has the form "short=full:default". For example,
            // "p=precision:2;H=hydrogen:false" gives {p, precision, 2} and {H, hydrogen, false}.
            String[][] pluginSpecs = new String[stok.countTokens()][3];

            int specIndex = 0;

            while (stok.hasMoreTokens()) {
                String spec = stok.nextToken();
                int idx1 = spec.indexOf('=');
                // The ':' is searched from the '=' onwards, so a colon inside the short name is
                // never taken as the default separator.
                int idx2 = spec.indexOf(':', idx1);
                pluginSpecs[specIndex][0] = spec.substring(0, idx1);

                if (idx2 != -1) {
                    pluginSpecs[specIndex][1] = spec.substring(idx1 + 1, idx2);
                    pluginSpecs[specIndex][2] = spec.substring(idx2 + 1);
                } else {
                    pluginSpecs[specIndex][1] = spec.substring(idx1 + 1);
                    // An entry without ':' has no default, so the parameter is passed to the
                    // plugin only when it is given on the command line.
                    pluginSpecs[specIndex][2] = null;
                }

                specIndex++;
            }

            return pluginSpecs;
        }
        
        @Override
        public String toString() {
            // Lists the name, class, description, tag name and option help, separated by commas,
            // for diagnostics.
            return name + ", " + className + "," + description + ", " + tagSuffix + ", " + optionHelp;
        }

    }
    
}
