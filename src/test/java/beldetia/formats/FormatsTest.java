/*
 * Tests molecule formats end to end through the calculator and directly through the importer and
 * exporter. It checks that SDF data fields are kept and a broken record is skipped with a message,
 * that MRV output is one XML document, and that SMILES ids are used. It also covers line-by-line
 * SMILES reading and telling file names or URLs apart from molecule strings.
 */
package beldetia.formats;

import static beldetia.marvin.CalculatorTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class FormatsTest {

    /**
     * Molfile template with two slots, the title and the second atom line; the counts line (2
     * atoms, 1 bond), the first atom and the single bond between them are fixed.
     */
    static final String MOL = "%s\n  x\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n%s\n  1  2  1  0\nM  END\n";


    static String sdf() throws IOException {
        String ok = String.format(MOL, "methanol", "    1.0000    0.0000    0.0000 O   0  0");
        File f = File.createTempFile("formats", ".sdf");
        f.deleteOnExit();
        // The three records are a good one with fields A (a value with & and <) and B (a header
        // with a "(7)" suffix), one whose second atom line is no atom, and the good one again
        // without fields.
        Files.writeString(f.toPath(), ok + "> <A>\n1 & <2>\n\n> <B> (7)\nx\ny\n\n$$$$\n"
                + String.format(MOL, "bad", "GARBAGE") + "$$$$\n" + ok + "$$$$\n");
        return f.getPath();
    }

    static MolImporter importer(String s) {
        return new MolImporter(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    public void sdfOutputKeepsDataFieldsAndSkipsABrokenRecord() throws Exception {
        // Record 2 is reported on standard error by its number; the output holds the two good
        // records plus the acetate given on the command line, hence 3 pieces and its charge line.
        String[] r = run("-S", sdf(), "CC(=O)[O-]", "charge");
        assertTrue(r[1].contains("Error reading molecule: 2"));
        assertTrue(r[0].startsWith("methanol\n"));
        // The "(7)" suffix of B is not kept, and the CHARGE field is appended after the existing
        // fields.
        assertTrue(r[0].contains("> <A>\n1 & <2>\n\n> <B>\nx\ny\n\n> <CHARGE>\n"));
        assertEquals(3, r[0].split("\\$\\$\\$\\$\n").length);
        assertTrue(r[0].contains("M  CHG  1   4  -1"));
    }

    @Test
    public void mrvOutputIsOneWellFormedDocument() throws Exception {
        String[] r = run("-M", sdf(), "C[N+](C)(C)C", "charge");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(r[0].getBytes()));
        // Two molecules from the file plus the charged input give 3 molecule elements.
        assertEquals(3, doc.getElementsByTagName("molecule").getLength());
        assertTrue(doc.getElementsByTagName("scalar").item(0).getTextContent().matches("-?0\\.\\d\\d;.*"));
        assertTrue(r[0].contains("formalCharge=\"1\""));
    }

    @Test
    public void smilesIdsAndMissingFile() throws Exception {
        String[] r = run("-i", "smiles", "C[C@H](N)C(=O)O", "charge");
        assertTrue(r[0], r[0].contains("\nC[C@H](N)C(=O)O\t"));
        // The first record has an A field but the third has none, so its id is its record number;
        // the skipped broken record still counts, making it 3, not 2.
        assertTrue(run("-i", "A", sdf(), "charge")[0].contains("\n3\t")); // no A field: the number
        r = run("nosuch.sdf", "charge");
        // A missing file is reported by name with no stack trace.
        assertTrue(r[1].contains("nosuch.sdf") && !r[1].contains("\tat "));
    }

    @Test
    public void smilesLinesWithNamesBlankAndBadLines() throws Exception {
        MolImporter mi = importer("CCO ethanol\n\nC1CC\nCC(=O)[O-]\n");
        // Text after the space on a SMILES line becomes the title.
        assertEquals("ethanol", mi.read().getAtomContainer().getTitle());
        try {
            // The blank line is passed over and the unclosed ring "C1CC" throws; the next read
            // continues on the following line.
            mi.read();
            fail();
        } catch (IOException e) {
            // the bad line is skipped
        }
        Molecule m = mi.read();
        assertEquals("[#6H3]-[#6H0](=[#8H0])-[#8H0-]", m.toFormat("smarts"));
        assertNull(mi.read());
    }

    @Test
    public void stereoSmilesGetsAWedgeInTheMolfile() throws Exception {
        Molecule m = importer("C[C@H](N)C(=O)O").read();
        m.clean(2, null);
        // The bond from atom 2, the stereocentre, to atom 3 carries stereo flag 1, a wedge.
        assertTrue(m.toFormat("mol").contains("  2  3  1  1"));
    }

    @Test(expected = IOException.class)
    public void unknownFormatIsAnIOException() throws Exception {
        MolExporter.exportToFormat(importer("C").read(), "xyz");
    }

    @Test
    public void fileNamesUrlsAndMoleculeStrings() {
        // URLs and names with an extension, even an upper-case one or a file that does not exist,
        // count as file names.
        for (String s : new String[] {"pom.xml", "http://x.org/a", "nosuch.SDF", "a.smi", "b.mol"}) {
            assertTrue(s, MFileFormatUtil.isURLOrFileName(s));
        }
        // SMILES with ring digits, brackets, charges and dots do not.
        for (String s : new String[] {"CCO", "c1ccccc1O", "[Na+].[Cl-]", "C1CC"}) {
            assertFalse(s, MFileFormatUtil.isURLOrFileName(s));
        }
    }
}
