package beldetia.marvin.version;

/**
 * Version of the program.
 */
public class VersionInfo {

    /** The version string. */
    public static final String MARVIN_VERSION = "1.0"; //NOI18N
}
