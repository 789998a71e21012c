package beldetia.marvin.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls the public Java method of a service by reflection: a static method
 * directly, an instance method on a new instance of its class.
 */
public class ServiceHandler {

    /**
     * @param sd the descriptor
     * @param args the argument values, in the order of the descriptor
     * @return the result of the method
     * @throws ServiceException if the method cannot be found or called, or fails
     */
    public Object callService(ServiceDescriptor sd, Object[] args) throws ServiceException {
        // Resolved on every call, so a service that was available earlier can fail here.
        Method m = sd.findMethod();
        if (m == null) {
            throw new ServiceException("Unsupported service: " + sd.getName());
        }
        try {
            // An instance method needs a public no-argument constructor. Each call gets a new
            // instance, so no state carries over between calls.
            Object target = Modifier.isStatic(m.getModifiers()) ? null
                    : Class.forName(sd.getClassName()).getDeclaredConstructor().newInstance();
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Reports the service's own exception, e.g. "Service parse failed:
            // java.lang.NumberFormatException: ...".
            throw new ServiceException("Service " + sd.getName() + " failed: " + e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // IllegalArgumentException covers argument values of the wrong count or type.
            throw new ServiceException("Service " + sd.getName() + " cannot be called: " + e);
        }
    }
}
