package beldetia.marvin.services;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Describes a service: a public Java method with its arguments.
 */
public class ServiceDescriptor {

    /**
     * One handler serves all descriptors. It has no fields, so sharing it carries no state between
     * calls.
     */
    private static final ServiceHandler HANDLER = new ServiceHandler();

    private final String name;
    private final String alias;
    private final String description;
    private final String className;
    private final String methodName;
    /**
     * Raw list of ServiceArgument. Its order fixes both the parameter types looked up and the
     * order of the values passed to the call.
     */
    private final List arguments;

    /**
     * @param name name @param alias alias, or null @param description description
     * @param className class of the method @param methodName method
     * @param arguments arguments ({@link ServiceArgument})
     */
    public ServiceDescriptor(String name, String alias, String description,
            String className, String methodName, List arguments) {
        this.name = name;
        this.alias = alias;
        this.description = description;
        this.className = className;
        this.methodName = methodName;
        this.arguments = arguments;
    }

    /** @return the name */
    public String getName() {
        return name;
    }

    /** @return the alias, or null */
    public String getAlias() {
        return alias;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the number of arguments */
    public int getArgumentCount() {
        return arguments.size();
    }

    /** @param i index @return the argument */
    public ServiceArgument getArgument(int i) {
        // Throws ClassCastException if the list holds anything other than a ServiceArgument.
        return (ServiceArgument) arguments.get(i);
    }

    /** @return the arguments ({@link ServiceArgument}) */
    public List getArguments() {
        return arguments;
    }

    /** @return whether the class and the method can be found */
    public boolean isAvailable() {
        // The class and method are resolved again on each call; nothing is cached.
        return findMethod() != null;
    }

    /** @return the handler that calls the service */
    public ServiceHandler getServiceHandler() {
        return HANDLER;
    }

    /** @return the name of the class of the method */
    String getClassName() {
        return className;
    }

    /** @return the public method with the argument types, or null */
    Method findMethod() {
        // Types must match the declared parameters exactly. Two double arguments find
        // Math.pow(double, double), but Double would not.
        Class[] types = new Class[arguments.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = getArgument(i).getType();
        }
        try {
            // getMethod finds only public methods, inherited ones included, so ArrayList.toString
            // is found.
            return Class.forName(className).getMethod(methodName, types);
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError is caught too, so a class that fails to load or initialise makes the
            // service unavailable instead of throwing.
            return null;
        }
    }
}
