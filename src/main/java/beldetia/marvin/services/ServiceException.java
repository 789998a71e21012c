package beldetia.marvin.services;

/**
 * Thrown when a service cannot be called or fails; the message is readable.
 */
public class ServiceException extends Exception {

    /** @param message the message */
    public ServiceException(String message) {
        super(message);
    }
}
