package beldetia.marvin.services;

/**
 * An argument of a service: name, alias, type and default value.
 */
public class ServiceArgument {

    private String name;
    private final String alias;
    private final Class type;
    private final Object value;

    /**
     * @param name name @param alias alias, or null @param type type
     * @param value default value as a string, or null
     * @throws IllegalArgumentException if the value cannot be converted to the type
     */
    public ServiceArgument(String name, String alias, Class type, String value) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.value = convert(value, type);
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @param name the name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the alias, the name when there is no alias */
    public String getAlias() {
        return (alias == null) ? name : alias;
    }

    /** @return the type */
    public Class getType() {
        return type;
    }

    /** @return the default value converted to the type, or null */
    public Object getValue() {
        return value;
    }

    /**
     * Creates an unnamed argument holding a constant.
     * @param value the value as a string
     * @param type the type
     * @return the argument
     * @throws IllegalArgumentException if the value cannot be converted to the type
     */
    public static ServiceArgument createConstantFromString(String value, Class type) {
        return new ServiceArgument(null, null, type, value);
    }

    /** Converts a string (or null) to a type; IllegalArgumentException if it cannot. */
    static Object convert(String s, Class type) {
        if (s == null) {
            return null;
        }
        try {
            if (type == String.class) {
                return s;
            } else if (type == Double.class || type == double.class) {
                return Double.valueOf(s);
            } else if (type == Integer.class || type == int.class) {
                return Integer.valueOf(s);
            } else if ((type == Boolean.class || type == boolean.class)
                    && (s.equals("true") || s.equals("false"))) { //NOI18N
                return Boolean.valueOf(s);
            }
        } catch (NumberFormatException e) {
        }
        throw new IllegalArgumentException("Cannot convert \"" + s + "\" to " + type.getName());
    }
}
