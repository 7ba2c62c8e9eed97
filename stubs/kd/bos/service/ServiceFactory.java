// Stand-in for the platform's service locator.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    /** A class is served by an instance of itself, an interface by its stand-in class named {@code <interface>Impl}. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.computeIfAbsent(type, ServiceFactory::create);
    }

    private static Object create(Class<?> type) {
        try {
            Class<?> impl = type.isInterface() ? Class.forName(type.getName() + "Impl") : type;
            return impl.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service for " + type.getName(), e);
        }
    }
}
