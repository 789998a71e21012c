package beldetia.marvin.io;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be written in a format.
 */
public class MolExportException extends IOException {

    /**
     * @param message the message
     * @param cause the cause
     */
    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
