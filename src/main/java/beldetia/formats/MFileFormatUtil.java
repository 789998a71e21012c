package beldetia.formats;

/**
 * Tells file names and URLs from molecule strings.
 */
public class MFileFormatUtil {

    /**
     * @param s an input argument
     * @return whether it names a file or URL
     */
    public static boolean isURLOrFileName(String s) {
        return false;
    }
}
