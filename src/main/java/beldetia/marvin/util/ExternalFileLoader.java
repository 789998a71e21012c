package beldetia.marvin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens a file given by a relative path outside the jar: in the working
 * directory, else in the program's install folder (system property
 * <tt>cxcalc.home</tt>, set by the start script).
 */
public class ExternalFileLoader {

    private final String path;
    private String filename = null;

    /**
     * @param path the relative path of the file
     */
    public ExternalFileLoader(String path) {
        this.path = path;
    }

    /**
     * Opens the file.
     * @return the stream, or null when there is no such file
     */
    public InputStream openFileOutJar() {
        File file = new File(path);
        String home = System.getProperty("cxcalc.home"); //NOI18N
        if (!file.isFile() && home != null) {
            file = new File(home, path);
        }
        try {
            InputStream in = new FileInputStream(file);
            filename = file.getPath();
            return in;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the path of the opened file, or null if none was opened
     */
    public String getFilename() {
        return filename;
    }
}
