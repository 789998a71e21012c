package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes molecules in a format.
 */
public class MolExporter {

    /**
     * @param out the stream
     * @param format the format
     * @throws IOException if the format is unknown
     */
    public MolExporter(OutputStream out, String format) throws IOException {
    }

    /**
     * @param mol the molecule
     * @throws IOException if it cannot be written
     */
    public void write(Molecule mol) throws IOException {
    }

    /**
     * @param mode 1 finishes and closes the stream, 2 finishes and flushes it
     * @throws IOException if it cannot be closed
     */
    public void close(int mode) throws IOException {
    }

    /**
     * @return whether the format carries coordinates
     */
    public boolean isCleanable() {
        return false;
    }

    /**
     * @param mol the molecule
     * @param format the format
     * @return the molecule in that format
     * @throws IOException if it cannot be written
     */
    public static String exportToFormat(Molecule mol, String format) throws IOException {
        return null;
    }
}
