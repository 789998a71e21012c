package beldetia.util.concurrent.marvin;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.InputProducer;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Produces the molecules of several importers, one importer after another.
 */
public class MolInputProducer implements InputProducer {

    private final MolImporter[] importers;
    private int current = 0;
    private Molecule next = null;

    /**
     * @param importers the importers
     */
    public MolInputProducer(MolImporter[] importers) {
        this.importers = importers;
    }

    /**
     * Reads the next molecule of an importer.
     * @param mi the importer
     * @return the molecule, or null at its end
     * @throws IOException if the record cannot be read
     */
    protected Molecule read(MolImporter mi) throws IOException {
        return mi.read();
    }

    /**
     * @return whether there is a next molecule
     */
    public boolean hasNext() throws ExecutionException {
        try {
            while (next == null && current < importers.length) {
                next = read(importers[current]);
                if (next == null) {
                    current++;
                }
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
        return next != null;
    }

    /**
     * @return the next molecule, or null at the end
     */
    public Object getNext() throws ExecutionException {
        hasNext();
        Molecule mol = next;
        next = null;
        return mol;
    }
}
