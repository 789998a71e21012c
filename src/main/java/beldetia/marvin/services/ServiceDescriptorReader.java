package beldetia.marvin.services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads service descriptors.
 */
public class ServiceDescriptorReader {

    /** @param in stream @return descriptors */
    public List readServiceDescriptors(InputStream in) {
        return new ArrayList();
    }
}
