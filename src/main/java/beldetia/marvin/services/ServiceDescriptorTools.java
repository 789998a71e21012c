package beldetia.marvin.services;

import beldetia.marvin.util.ExternalFileLoader;

import java.io.InputStream;

/**
 * Finds the services file <tt>plugins/services.xml</tt> in the working
 * directory, else in the install folder.
 */
public class ServiceDescriptorTools {

    private static final String SERVICES_FILE = "plugins/services.xml"; //NOI18N

    /** @return the reader of the services file */
    public static ServiceDescriptorReader getDefaultServiceDescriptorReader() {
        return new ServiceDescriptorReader();
    }

    /** @return the stream of the services file, or null if there is none */
    public static InputStream getServiceDescriptorConfigurationAsStream() {
        return new ExternalFileLoader(SERVICES_FILE).openFileOutJar();
    }
}
