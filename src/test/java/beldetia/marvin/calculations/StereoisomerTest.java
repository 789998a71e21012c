/*
 * Checks the stereoisomer calculations end to end through the shared test runner, which takes
 * molecules and options as arguments and returns printed output at index 0 and error output at
 * index 1. The first test writes a SMILES file large enough to be split among several workers and
 * expects rows back in input order with per-structure counts. The second test covers the default
 * SMILES output and SDF records with wedge bonds. The third test covers the rejection of an
 * unknown type.
 */
package beldetia.marvin.calculations;

import static beldetia.marvin.CalculatorTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StereoisomerTest {


    @Test
    public void countsMesoDoubleBondPseudoAsymmetricAndNoStereoInInputOrder() throws Exception {
        // meso (3 not 4), input stereo ignored, centre, double bond, none,
        // ring double bond, pseudo-asymmetric centre, cis/trans ring
        String[] smiles = {"CC(O)C(O)C", "C[C@H](O)[C@@H](O)C", "CC(N)C(=O)O", "CC=CC", "CCO",
            "C1CCC=CC1", "CC(O)C(O)C(O)C", "CC1CCC(C)CC1"};
        // The counts line up one to one with the eight SMILES above, so entry i%8 is the expected
        // count for every repeat of that structure.
        String counts = "3 3 2 2 1 1 4 2 ";
        File in = File.createTempFile("stereo", ".smi");
        in.deleteOnExit();
        StringBuilder sb = new StringBuilder();
        StringBuilder expected = new StringBuilder("id\tcount\n");
        // Twenty-four rows cycle three times through the eight structures, so row 9 is
        // "CC(O)C(O)C" again with id 9 and count 3; ids are 1-based.
        for (int i = 0; i < 24; i++) { // enough for several worker threads
            sb.append(smiles[i % 8]).append('\n');
            expected.append(i + 1).append('\t').append(counts.split(" ")[i % 8]).append('\n');
        }
        Files.write(in.toPath(), sb.toString().getBytes());
        assertEquals(expected.toString(), run(in.getPath(), "stereoisomercount")[0]);
    }

    @Test
    public void structuresAreSmilesOrRecordsWithWedges() throws Exception {
        assertEquals("id\tstructures\n1\tC[C@H](N)C(=O)O.C[C@@H](N)C(=O)O\n2\tC/C=C/C.C/C=C\\C\n",
                run("CC(N)C(=O)O", "CC=CC", "stereoisomers")[0]);
        String sdf = run("CC(N)C(=O)O", "stereoisomers", "-f", "sdf")[0];
        // Each SDF record ends with a "$$$$" line, so splitting yields one more piece than there
        // are records: two isomers give three pieces.
        assertEquals(2, sdf.split("\\$\\$\\$\\$").length - 1);
        // Bond stereo fields 1 and 6 in molfile bond lines mean wedge and hash, so one isomer must
        // draw bond 2-3 up and the other down.
        assertTrue(sdf, sdf.matches("(?s).*\n  2  3  1  1 .*\n  2  3  1  6 .*"));
    }

    @Test
    public void unknownTypeIsRefused() throws Exception {
        String[] result = run("CCO", "stereoisomers", "-t", "isomers");
        assertEquals("", result[0]);
        // An unknown type prints nothing at all and reports the bad value on the error stream.
        assertTrue(result[1].contains("Unknown type: isomers"));
    }
}
