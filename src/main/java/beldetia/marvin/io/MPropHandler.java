package beldetia.marvin.io;

import java.util.Map;

/**
 * Converts molecule properties to strings.
 */
public class MPropHandler {

    /**
     * @param properties the properties of a molecule
     * @param key the property name
     * @return the value as a string, or null if absent
     */
    public static String convertToString(Map<String, String> properties, String key) {
        return properties.get(key);
    }
}
