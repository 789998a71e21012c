package beldetia.marvin.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a service.
 */
public class ServiceDescriptor {

    /** @return name */
    public String getName() {
        return null;
    }

    /** @return alias */
    public String getAlias() {
        return null;
    }

    /** @return description */
    public String getDescription() {
        return null;
    }

    /** @return count */
    public int getArgumentCount() {
        return 0;
    }

    /** @param i index @return argument */
    public ServiceArgument getArgument(int i) {
        return null;
    }

    /** @return arguments */
    public List getArguments() {
        return new ArrayList();
    }

    /** @return availability */
    public boolean isAvailable() {
        return false;
    }

    /** @return handler */
    public ServiceHandler getServiceHandler() {
        return null;
    }
}
