/*
 * Tests calculation plugins through command-line runs and direct plugin calls. It covers charge
 * types, output order and logging when one molecule fails on several workers, logP increments, pKa
 * sites, logD over a pH range, and results for one atom of a multi-fragment molecule. The numbers
 * helper parses a cell of per-atom values.
 */
package beldetia.marvin.calculations;

import static beldetia.marvin.CalculatorTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class CalculationsTest {


    private static Molecule mol(String smiles) throws Exception {
        return new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
    }

    /**
     * Splits a semicolon-separated cell, so "1.0;-0.5" gives {1.0, -0.5}; a part that is no number
     * throws NumberFormatException.
     */
    private static double[] numbers(String cell) {
        String[] s = cell.split(";");
        double[] d = new double[s.length];
        for (int i = 0; i < s.length; i++) {
            d[i] = Double.parseDouble(s[i]);
        }
        return d;
    }

    @Test
    public void chargeTypesAreSigmaPiAndTheirSum() throws Exception {
        String[] lines = run("CC(=O)O", "charge", "-t", "sigma,pi,total", "-p", "3")[0].split("\n");
        assertEquals("id\tsigma\tpi\ttotal", lines[0]);
        String[] cells = lines[1].split("\t");
        // Acetic acid has 4 heavy atoms, so each type cell holds 4 values with 3 decimals.
        assertTrue(cells[3], cells[3].matches("(-?\\d\\.\\d{3};){3}-?\\d\\.\\d{3}"));
        double[] sigma = numbers(cells[1]);
        double[] pi = numbers(cells[2]);
        double[] total = numbers(cells[3]);
        for (int i = 0; i < 4; i++) {
            // Each printed value may be off by up to 0.0005, so sigma plus pi can differ from
            // total by up to 0.0015.
            assertEquals(sigma[i] + pi[i], total[i], 0.0015);
        }
        // The carbonyl carbon is positive and both oxygens are negative.
        assertTrue(total[1] > 0 && total[2] < 0 && total[3] < 0);
    }

    @Test
    public void failingMoleculeIsLoggedAndTheOthersKeepTheirOrder() throws Exception {
        File in = File.createTempFile("charge", ".smi");
        in.deleteOnExit();
        String[] smiles = {"CC(=O)O", "[Xe]", "CCO"};
        StringBuilder sb = new StringBuilder();
        // The 24 lines cycle through the three molecules, so every third row is the failing one.
        for (int i = 0; i < 24; i++) { // several worker threads
            sb.append(smiles[i % 3]).append('\n');
        }
        Files.write(in.toPath(), sb.toString().getBytes());
        String[] result = run("-v", in.getPath(), "charge");
        String[] lines = result[0].split("\n");
        for (int i = 0; i < 24; i++) {
            String row = lines[i + 1];
            // Rows are numbered from 1 in input order even though several workers compute them.
            assertTrue(row, row.startsWith((i + 1) + "\t"));
            // Semicolon-split counts give 4 values for acetic acid and 3 for ethanol; the failing
            // row, once trimmed, has no tab and holds only its id, so it counts 0.
            assertEquals(row, new int[] {4, 0, 3}[i % 3], row.trim().contains("\t") ? row.split(";").length : 0);
        }
        // The first failing molecule is input 2, so the warning list shows id 2.
        assertTrue(result[1], result[1].contains("ERROR\tcharge\t") && result[1].contains("'Xe'")
                && result[1].contains("Calculation warnings:") && result[1].contains("\n2\tcharge: "));
    }

    @Test
    public void logPIncrementsAddUpInSdfTag() throws Exception {
        // The first -t names the SDF tag; the logp -t gives two tag lines, increments first, then
        // logP.
        String sdf = run("-S", "-t", "myLOGP", "c1ccccc1", "CCO", "logp", "-t", "increments,logP", "-p", "3")[0];
        String[] records = sdf.split("\\$\\$\\$\\$");
        double[] logP = new double[2];
        for (int r = 0; r < 2; r++) {
            String[] tag = records[r].split("> <myLOGP>\n")[1].split("\n");
            double sum = 0;
            for (double d : numbers(tag[0])) {
                sum += d;
            }
            logP[r] = Double.parseDouble(tag[1]);
            // The increments must add up to logP within 0.005.
            assertEquals(logP[r], sum, 0.005);
        }
        assertTrue(logP[0] > 1.6 && logP[0] < 2 && logP[1] < 0);
    }

    @Test
    public void pKaSitesByGroup() throws Exception {
        String[] lines = run("-i", "smiles", "CC(=O)O", "CCN", "logP", "pKa")[0].split("\n");
        assertEquals("smiles\tlogP\tacidic\tbasic", lines[0]);
        // The site numbers in parentheses count atoms from 1: the acid's OH oxygen is atom 4 and
        // the amine nitrogen atom 3.
        assertEquals("CC(=O)O\t0.09\t4.76 (4)\t", lines[1]);
        assertEquals("CCN\t-0.03\t\t10.60 (3)", lines[2]); // empty cells keep their column
        PKaPlugin pka = new PKaPlugin();
        Calculator.runPlugin(pka, mol("CCN"));
        // The plugin counts atoms from 0, so the nitrogen shown as (3) is index 2 here.
        assertEquals(10.5, pka.getBasicPKa(2), 0.5);
        // Atoms without a site give NaN, not 0.
        assertTrue(Double.isNaN(pka.getAcidicPKa(2)) && Double.isNaN(pka.getBasicPKa(1)));
        assertEquals(10.5, (Double) pka.getResult(2), 0.5);
        // The same plugin object is run again; benzene has no sites of either kind.
        Calculator.runPlugin(pka, mol("c1ccccc1"));
        assertEquals(0, pka.getResultCount("acidic") + pka.getResultCount("basic"));
    }

    @Test
    public void logDFallsWithPHForAcidsAndIsLogPWithoutSites() throws Exception {
        String[] lines = run("-t", "my", "CC(=O)O", "c1ccccc1", "logd", "-l", "3", "-u", "7", "-s", "0.5",
                "logp", "-t", "increments,logP", "-p", "3")[0].split("\n");
        String[] header = lines[0].split("\t");
        // From pH 3 to 7 in steps of 0.5 there are (7 - 3) / 0.5 + 1 = 9 logD columns; with id and
        // the two logp columns that makes 12.
        assertEquals(12, header.length);
        assertEquals("logD(pH=3.00)", header[1]);
        assertEquals("logD(pH=7.00)", header[9]);
        String[] acid = lines[1].split("\t");
        String[] benzene = lines[2].split("\t");
        for (int i = 2; i < 10; i++) {
            assertTrue(Double.parseDouble(acid[i]) <= Double.parseDouble(acid[i - 1]));
            // The acid's logD never rises with pH, while benzene, which has no sites, stays at
            // 1.69 at every pH.
            assertEquals("1.69", benzene[i]);
        }
        assertTrue(Double.parseDouble(acid[9]) < Double.parseDouble(acid[1]) - 1);
        // Benzene's logP at 3 decimals, 1.687, rounds to the logD value 1.69.
        assertEquals("1.687", benzene[11]);
    }

    @Test
    public void specResultIsCalculatedOnTheFragmentOfTheAtom() throws Exception {
        Molecule mixture = mol("CC(=O)O.CCN");
        CalculatorPluginOutput output = Calculator.getPluginOutput("charge", "-p 3", true);
        Calculator.runPlugin(output.getPlugin(), mixture);
        double[] charges = numbers(output.getResult(mixture));
        // 4 atoms of acetic acid plus 3 of ethylamine give 7 values.
        assertEquals(7, charges.length);
        assertEquals(charges[1], Calculator.getPluginSpecResult("charge", mixture, "1"), 0.0005);
        // Atom 6 of the mixture is index 2 of ethylamine (6 - 4), and its result equals the one
        // computed on that fragment alone.
        assertEquals(Calculator.getPluginSpecResult("charge", mol("CCN"), "2"),
                Calculator.getPluginSpecResult("charge", mixture, "6"), 1e-9);
        // These calls leave the charge field of the mixture's atoms unset.
        assertEquals(null, mixture.getAtomContainer().getAtom(1).getCharge());
    }
}
