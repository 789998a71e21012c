package beldetia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.CalculatorTest;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Tests the commands and the majormicrospecies command.
 */
public class CommandsTest {

    private static String run(String... args) throws Exception {
        // Only standard output is returned; error output is dropped.
        return CalculatorTest.run(args)[0];
    }

    /** One line per input, in order, with no header and no id; SDF on request. */
    @Test
    public void majorMicrospeciesJob() throws Exception {
        // At the default pH of 7.4, acetic acid loses its proton and ethylamine gains one. Each
        // input gives one line, in input order.
        assertEquals("CC(=O)[O-]\nCC[NH3+]\n", run("CC(=O)O", "CCN", "majormicrospecies"));
        String sdf = run("CC(=O)O", "majormicrospecies", "-f", "sdf");
        // The limit of -1 keeps the trailing empty part, so length minus one is the record count:
        // one input gives one record.
        assertEquals(1, sdf.split("\\$\\$\\$\\$", -1).length - 1);
        // Charge line of the molfile: one charged atom, atom 4, with charge -1.
        assertTrue(sdf, sdf.contains("M  CHG  1   4  -1"));
    }

    /** An acid keeps its proton below its pKa, a base takes none above its pKa. */
    @Test
    public void pHRule() throws Exception {
        // At pH 2, below the acid's pKa, acetic acid stays neutral. At pH 12, above the amine's
        // pKa, ethylamine stays neutral. Both option forms are tried.
        assertEquals("CC(=O)O\nCC[NH3+]\n", run("CC(=O)O", "CCN", "majormicrospecies", "-H", "2"));
        assertEquals("CC(=O)[O-]\nCCN\n", run("CC(=O)O", "CCN", "majormicrospecies", "--pH", "12"));
    }

    /** A pH that is no number fails with a readable message. */
    @Test
    public void invalidPH() throws Exception {
        Molecule mol = new MolImporter(new ByteArrayInputStream("CCO".getBytes())).read();
        CalculatorRunner runner = new CalculatorRunner();
        runner.setParameter("--pH", "x");
        try {
            runner.runCommand("majormicrospecies", MajorMicrospeciesCommand.class, null,
                    new Molecule[] {mol});
            // Reaching this line means the invalid pH was accepted.
            throw new AssertionError("no failure");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid pH: x", e.getMessage());
        }
    }

    /** The command is listed with pka and its help shows both options. */
    @Test
    public void helpAndParameters() throws Exception {
        // The command is listed in the Protonation group, after pka.
        assertTrue(run("-h").contains("Protonation\n  pka, majormicrospecies\n"));
        String help = run("majormicrospecies", "-h");
        assertTrue(help, help.contains("-H, --pH=<value>      pH of the microspecies (default: 7.4)"));
        assertTrue(help, help.contains("-f, --format=<value>  molecule format of the result (default: smiles)"));
    }
}
