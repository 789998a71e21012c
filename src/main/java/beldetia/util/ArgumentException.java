package beldetia.util;

/**
 * Thrown when a command line argument is missing or malformed.
 */
public class ArgumentException extends Exception {

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ArgumentException(String message) {
        super(message);
    }
}
