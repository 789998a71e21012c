package beldetia.marvin.services;

import java.io.InputStream;

/**
 * Finds the services file.
 */
public class ServiceDescriptorTools {

    /** @return reader */
    public static ServiceDescriptorReader getDefaultServiceDescriptorReader() {
        return new ServiceDescriptorReader();
    }

    /** @return stream, or null */
    public static InputStream getServiceDescriptorConfigurationAsStream() {
        return null;
    }
}
