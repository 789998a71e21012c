package beldetia.marvin.plugin;

/**
 * Thrown when a plugin cannot be created or its calculation fails.
 */
public class PluginException extends Exception {

    /**
     * @param message the message
     */
    public PluginException(String message) {
        super(message);
    }

    /**
     * @param cause the cause
     */
    public PluginException(Throwable cause) {
        super(cause);
    }
}
