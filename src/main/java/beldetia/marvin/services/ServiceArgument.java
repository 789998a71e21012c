package beldetia.marvin.services;

/**
 * An argument of a service.
 */
public class ServiceArgument {

    /** @return name */
    public String getName() {
        return null;
    }

    /** @param name name */
    public void setName(String name) {
    }

    /** @return alias */
    public String getAlias() {
        return null;
    }

    /** @return type */
    public Class getType() {
        return null;
    }

    /** @return value */
    public Object getValue() {
        return null;
    }

    /**
     * @param value value @param type type @return argument
     * @throws ServiceException if the value cannot be converted
     */
    public static ServiceArgument createConstantFromString(String value, Class type) {
        return null;
    }
}
