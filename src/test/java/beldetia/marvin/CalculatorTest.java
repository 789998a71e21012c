/*
 * Runs the calculator's main method in this JVM with standard output and error captured, and tests
 * help text, error messages, plugin help and a calculation added through an external configuration
 * file. Other test classes use run as their driver.
 */
package beldetia.marvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class CalculatorTest {

    /** Runs cxcalc in this JVM; returns its standard output and error. */
    public static String[] run(String... args) throws Exception {
        // The original streams are restored in finally, so a throwing run does not leave later
        // tests writing into these buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Calculator.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 holds standard output and index 1 standard error.
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    public void helpListsTheGroupsWithTheMarkedGroupLast() throws Exception {
        String help = run("-h")[0];
        // A run with no arguments prints the same help as -h.
        assertEquals(help, run()[0]);
        assertTrue(help.contains("version 1.0"));
        // Protonation is listed before Isomers, and the ">" marker of the marked group is not
        // printed.
        assertTrue(help.indexOf("\nProtonation") < help.indexOf("\nIsomers\n  stereoisomercount, stereoisomers"));
        assertFalse(help.contains(">Isomers"));
        assertTrue(help.contains("Examples:"));
    }

    @Test
    public void missingCalculationTrainingAndMissingValuesAreReported() throws Exception {
        assertTrue(run("CCO")[1].startsWith("Calculation name is not found."));
        assertTrue(run("-T")[1].contains("cxtrain"));
        String err = run("CCO", "charge", "-p")[1];
        // A missing option value is reported without a stack trace.
        assertTrue(err, err.contains("Missing value of option -p") && !err.contains("\tat "));
    }

    @Test
    public void pluginHelpListsItsOptionsAndExample() throws Exception {
        String help = run("logd", "-h")[0];
        assertTrue(help.contains("Calculator plugin: logd."));
        assertTrue(help.contains("  -u, --upper"));
        assertTrue(help.contains("Example:\n  cxcalc logd"));
    }

    @Test
    public void externalConfigurationAddsACalculation() throws Exception {
        File dir = Files.createTempDirectory("cxcalc").toFile();
        new File(dir, "plugins").mkdir();
        Files.writeString(new File(dir, "plugins/calc.properties").toPath(),
                "charge4=#beldetia.marvin.calculations.ChargePlugin#-#Charge#p=precision:4;t=type:total#C4\n");
        // A child JVM is started because the configuration is looked up under the working
        // directory, which only a new process can be given.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Calculator.class.getName(), "CC(=O)O", "charge4");
        Process p = pb.directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // The configured entry sets precision 4 and type total, so the header is id and total and
        // the value has four decimals.
        assertTrue(out, out.matches("(?s)id\ttotal\n1\t-?0\\.\\d{4};.*"));
    }
}
