package beldetia.marvin.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads plugin classes, from a plugin jar in the <tt>plugins</tt> folder
 * (of the working directory, else of the install folder) when one is named.
 * Its package holds the <tt>/xjars</tt> configuration resources.
 */
public class PluginManager {

    /**
     * Loads a plugin class.
     * @param className the class name
     * @param jar the jar name in the plugins folder, or null for the class path
     * @return the class
     * @throws PluginException if the class or the jar cannot be found
     */
    public static Class loadClass(String className, String jar) throws PluginException {
        ClassLoader loader = PluginManager.class.getClassLoader();
        try {
            if (jar != null) {
                File file = new File("plugins", jar); //NOI18N
                String home = System.getProperty("cxcalc.home"); //NOI18N
                if (!file.isFile() && home != null) {
                    file = new File(new File(home, "plugins"), jar); //NOI18N
                }
                if (!file.isFile()) {
                    throw new PluginException("Plugin jar not found: " + jar);
                }
                loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, loader);
            }
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException | MalformedURLException e) {
            throw new PluginException(e);
        }
    }
}
