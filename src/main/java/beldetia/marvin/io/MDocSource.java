package beldetia.marvin.io;

import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * A source of molecule documents.
 */
public interface MDocSource {

    /**
     * @return the next document, or null at the end
     * @throws IOException if the next document cannot be made
     */
    MDocument nextDoc() throws IOException;
}
