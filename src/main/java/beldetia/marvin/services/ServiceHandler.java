package beldetia.marvin.services;

/**
 * Calls a service.
 */
public class ServiceHandler {

    /**
     * @param sd descriptor @param args arguments @return result
     * @throws ServiceException on failure
     */
    public Object callService(ServiceDescriptor sd, Object[] args) throws ServiceException {
        return null;
    }
}
