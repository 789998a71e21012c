/*
 * Tests the service plugin layer, in which an XML document declares Java methods, their argument
 * types, and their constant or chemical-expression defaults. The reader turns the document into
 * descriptors and drops ones it cannot type. A descriptor's handler then invokes the method
 * reflectively. The calculator picks the same services up either from plugins/services.xml in its
 * working directory or from the cxcalc.home property. The tests parse the shared XML directly,
 * call handlers with explicit arguments, evaluate expression arguments on a molecule, and run
 * services alongside built-in calculations.
 */
package beldetia.marvin.services;

import static org.junit.Assert.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.Calculator;
import beldetia.marvin.CalculatorTest;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServicesTest {

    /**
     * Eight services are declared, in an order that later tests rely on by index: tf, pow, parse,
     * size, gone, badtype, badvalue, prop.
     */
    private static final String XML = "<services>"
        + "<service name='toformat' alias='tf' class='beldetia.formats.MolExporter' method='exportToFormat'>"
        + "<description>Converts.</description><argument name='molecule' type='beldetia.struc.Molecule'/>"
        + "<argument name='format' alias='f' type='java.lang.String' value='smiles'/></service>"
        + "<service name='pow' class='java.lang.Math' method='pow'><argument name='a' type='double' value='2'/>"
        + "<argument name='b' type='double' expression='logp()'/></service>"
        + "<service name='parse' class='java.lang.Integer' method='parseInt'><argument name='s' type='java.lang.String'/></service>"
        + "<service name='size' class='java.util.ArrayList' method='size'/>"
        + "<service name='gone' class='java.lang.Math' method='nothing'/>"
        + "<service name='badtype' class='java.lang.Math' method='abs'><argument name='x' type='Nope'/></service>"
        + "<service name='badvalue' class='java.lang.Math' method='abs'><argument name='x' type='int' value='1.5'/></service>"
        + "<service name='prop' class='java.lang.System' method='getProperty'>"
        + "<argument name='key' type='java.lang.String' value='no.such.property'/></service>"
        + "</services>";

    private static List read() {
        return new ServiceDescriptorReader().readServiceDescriptors(new ByteArrayInputStream(XML.getBytes()));
    }

    private static Molecule mol(String smiles) throws Exception {
        return new MolImporter(new ByteArrayInputStream(smiles.getBytes())).read();
    }

    /**
     * The calculator looks for plugins/services.xml under a base directory, so this builds that
     * layout in a fresh temp directory.
     */
    private static File servicesDir() throws Exception {
        File dir = Files.createTempDirectory("services").toFile();
        new File(dir, "plugins").mkdir();
        Files.write(new File(dir, "plugins/services.xml").toPath(), XML.getBytes());
        return dir;
    }

    /** The job through cxcalc's main, in a working directory holding plugins/services.xml. */
    @Test
    public void toFormatThroughCalculator() throws Exception {
        File dir = servicesDir();
        // A separate JVM with the same classpath is started with the temp directory as its working
        // directory, so the calculator finds the services file relative to it; "tf" and "-f" are
        // the service and argument aliases.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "beldetia.marvin.Calculator", "CCO", "tf", "-f", "smarts").directory(dir).start();
        // Stdout is read to the end before waiting, so a full output pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // The expected value is the exporter's own SMARTS output for ethanol, and trimming drops
        // the trailing newline.
        assertEquals("id\ttf\n1\t" + MolExporter.exportToFormat(mol("CCO"), "smarts"), out.trim());
    }

    /** A service beside a command with result molecules, beside one tagged plugin in SDF, and with no result. */
    @Test
    public void serviceBesideOtherCalculations() throws Exception {
        // Setting cxcalc.home points the calculator at the services directory in this JVM, and the
        // finally block clears it so that later tests see no services.
        System.setProperty("cxcalc.home", servicesDir().getPath());
        try {
            assertEquals("c1ccccc1O\nc1ccccc1O\t\n",
                    CalculatorTest.run("c1ccccc1O", "majormicrospecies", "toformat")[0]);
            // With -S the output is SDF, and -t renames the logp tag to "my"; the assertion checks
            // the service value as its own data field after it.
            String sdf = CalculatorTest.run("-S", "-t", "my", "CCO", "logp", "toformat")[0];
            assertTrue(sdf, sdf.contains("> <my>\n0.00\n\n> <toformat>\nCCO\n"));
            // System.getProperty on an absent key returns null, which appears as an empty field.
            assertEquals("id\tprop\n1\t\n", CalculatorTest.run("CCO", "prop")[0]); // a null result
        } finally {
            System.clearProperty("cxcalc.home");
        }
    }

    @Test
    public void readsDescriptorsAndSkipsBadOnes() {
        List l = read();
        // The file declares eight services: badtype names an unknown type and badvalue has "1.5"
        // for an int, so six remain.
        assertEquals(6, l.size()); // badtype and badvalue skipped
        ServiceDescriptor tf = (ServiceDescriptor) l.get(0);
        assertEquals("tf", tf.getAlias());
        assertEquals("Converts.", tf.getDescription());
        assertEquals(Molecule.class, tf.getArgument(0).getType());
        assertEquals("molecule", tf.getArgument(0).getAlias()); // alias defaults to the name
        assertEquals("smiles", tf.getArgument(1).getValue());
        assertTrue(tf.isAvailable());
        ServiceDescriptor pow = (ServiceDescriptor) l.get(1);
        // Constant values are converted to the declared type on reading, so "2" for a double
        // becomes 2.0.
        assertEquals(2.0, pow.getArgument(0).getValue());
        assertEquals("logp()", ((ChemicalTermsArgument) pow.getArgument(1)).getExpression());
        // Index 4 is "gone": Math has no method named nothing, so it is read but marked
        // unavailable.
        assertFalse(((ServiceDescriptor) l.get(4)).isAvailable());
    }

    @Test
    public void handlerCallsStaticAndInstanceMethodsAndReportsFailures() throws Exception {
        List l = read();
        ServiceDescriptor pow = (ServiceDescriptor) l.get(1);
        // Explicit arguments replace the defaults, so pow(2.0, 3.0) returns 8.0.
        assertEquals(8.0, pow.getServiceHandler().callService(pow, new Object[] {2.0, 3.0}));
        ServiceDescriptor size = (ServiceDescriptor) l.get(3);
        // size is an instance method taking no arguments; a result of 0 shows the handler called
        // it on a new empty ArrayList.
        assertEquals(0, size.getServiceHandler().callService(size, new Object[0]));
        ServiceDescriptor text = new ServiceDescriptor("text", null, null, "java.util.ArrayList", "toString",
                new ArrayList()); // toString is inherited from an abstract class
        assertEquals("[]", text.getServiceHandler().callService(text, new Object[0]));
        ServiceDescriptor parse = (ServiceDescriptor) l.get(2);
        try {
            // parseInt("x") throws NumberFormatException, which the handler wraps in a
            // ServiceException whose message names the service and the cause.
            parse.getServiceHandler().callService(parse, new Object[] {"x"});
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Service parse failed: java.lang.NumberFormatException"));
        }
    }

    @Test
    public void expressionIsEvaluatedByTheCalculation() throws Exception {
        Molecule m = mol("c1ccccc1O");
        double logp = Calculator.getPluginSpecResult("logp", m, null);
        assertEquals(logp, new ChemicalTermsArgument("b", null, double.class, "logp()").evaluate(m));
        // Alanine has one stereocentre, so two stereoisomers, matching the count in the
        // stereoisomer tests.
        assertEquals(2.0, Calculator.getPluginSpecResult("stereoisomers", mol("CC(N)C(=O)O"), null), 0);
        // Whitespace around the name and the argument is tolerated, and the "6" inside the
        // parentheses becomes the plugin parameter; the result is rendered as a String because
        // that is the argument's type.
        assertEquals(String.valueOf(Calculator.getPluginSpecResult("charge", m, "6")),
                new ChemicalTermsArgument("c", null, String.class, " charge( 6 ) ").evaluate(m));
        try {
            // A name without parentheses is not accepted as an expression.
            new ChemicalTermsArgument("b", null, double.class, "logp").evaluate(m);
            fail();
        } catch (ServiceException e) {
            assertEquals("Invalid expression: logp", e.getMessage());
        }
    }

    @Test
    public void conversionErrorsAreUnchecked() {
        assertEquals(Boolean.TRUE, ServiceArgument.createConstantFromString("true", boolean.class).getValue());
        // "x" fails for Boolean too, so conversion does not quietly turn unknown text into false,
        // and primitives and wrappers give the same message form.
        for (Class c : new Class[] {double.class, Integer.class, Boolean.class}) {
            try {
                ServiceArgument.createConstantFromString("x", c);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Cannot convert \"x\" to " + c.getName(), e.getMessage());
            }
        }
    }
}
