package beldetia.common.util;

import java.io.InputStream;

/**
 * Access to the environment of the program.
 */
public class BasicEnvironment {

    /**
     * Opens a classpath resource of a class.
     * @param c the class
     * @param name the resource name
     * @return the stream, or null if the resource is missing
     */
    public static InputStream getResourceAsStream(Class c, String name) {
        return c.getResourceAsStream(name);
    }
}
