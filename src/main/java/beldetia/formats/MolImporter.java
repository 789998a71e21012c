package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads molecules from a file, a URL or a stream.
 */
public class MolImporter {

    /**
     * @param name a file name or URL
     * @throws IOException if it cannot be opened
     */
    public MolImporter(String name) throws IOException {
    }

    /**
     * @param in the stream
     */
    public MolImporter(InputStream in) {
    }

    /**
     * @return the next molecule, or null at the end
     * @throws IOException if the record cannot be read
     */
    public Molecule read() throws IOException {
        return null;
    }

    /**
     * Closes the input.
     * @throws IOException if it cannot be closed
     */
    public void close() throws IOException {
    }
}
