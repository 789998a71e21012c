package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads molecules from a file, a URL or a stream: MDL molfiles and SDF
 * (data fields become properties) or SMILES lines (an optional name after
 * whitespace), the format being detected from the content.
 */
public class MolImporter {

    private final BufferedReader reader;
    /** Whether the input is a molfile/SDF; null until detected. */
    private Boolean mdl = null;

    /**
     * @param name a file name or URL
     * @throws IOException if it cannot be opened
     */
    public MolImporter(String name) throws IOException {
        this(name.matches("[a-zA-Z][a-zA-Z0-9+.-]*:/.*") //NOI18N
                ? new URL(name).openStream() : new FileInputStream(name));
    }

    /**
     * @param in the stream
     */
    public MolImporter(InputStream in) {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * @return the next molecule, or null at the end
     * @throws IOException if the record cannot be read
     */
    public Molecule read() throws IOException {
        if (mdl == null) {
            reader.mark(1 << 16);
            String line = null;
            for (int i = 0; i < 4; i++) {
                line = reader.readLine();
            }
            reader.reset();
            mdl = line != null && line.matches("\\s*\\d+\\s*\\d+.*"); //NOI18N
        }
        return mdl ? readMdl() : readSmiles();
    }

    private Molecule readSmiles() throws IOException {
        String line;
        do {
            line = reader.readLine();
            if (line == null) {
                return null;
            }
        } while (line.trim().isEmpty());
        try {
            SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
            return new Molecule(sp.parseSmiles(line.trim()));
        } catch (CDKException | RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private Molecule readMdl() throws IOException {
        StringBuilder mol = new StringBuilder();
        StringBuilder data = null;
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) { //NOI18N
            if (data != null) {
                data.append(line).append('\n');
            } else {
                mol.append(line).append('\n');
                if (line.startsWith("M  END")) { //NOI18N
                    data = new StringBuilder();
                }
            }
        }
        if (line == null && mol.toString().trim().isEmpty()) {
            return null;
        }
        Molecule m;
        try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(mol.toString()))) {
            IAtomContainer ac = r.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
            m = new Molecule(ac);
        } catch (CDKException | RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (data != null) {
            String key = null;
            for (String l : data.toString().split("\n")) { //NOI18N
                if (key == null) {
                    int i = l.indexOf('<');
                    int j = l.indexOf('>', i);
                    if (l.startsWith(">") && i > 0 && j > i) { //NOI18N
                        key = l.substring(i + 1, j);
                        m.setProperty(key, ""); //NOI18N
                    }
                } else if (l.isEmpty()) {
                    key = null;
                } else {
                    String old = m.getProperty(key);
                    m.setProperty(key, old.isEmpty() ? l : old + "\n" + l); //NOI18N
                }
            }
        }
        return m;
    }

    /**
     * Closes the input.
     * @throws IOException if it cannot be closed
     */
    public void close() throws IOException {
        reader.close();
    }
}
