package beldetia.formats;

import java.io.File;

/**
 * Tells file names and URLs from molecule strings.
 */
public class MFileFormatUtil {

    /**
     * @param s an input argument
     * @return whether it names an existing file, a URL, or a file with a
     *         molecule file extension (sdf, sd, mol, mrv, smi, smiles)
     */
    public static boolean isURLOrFileName(String s) {
        return new File(s).exists() || s.matches("[a-zA-Z][a-zA-Z0-9+.-]*:/.*") //NOI18N
                || s.toLowerCase().matches(".*\\.(sdf|sd|mol|mrv|smi|smiles)"); //NOI18N
    }
}
