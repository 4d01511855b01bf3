/*
 * Creates a provider instance from a class through its public no-argument constructor, after
 * checking the class is a subtype of the target type.
 */
package app.util;

import java.util.ServiceConfigurationError;

public final class Services {

    public static <T> T newProvider(Class<?> clazz, Class<T> targetClass) {
        try {
            return clazz.asSubclass(targetClass).getConstructor().newInstance();
        } catch (Exception e) {
            throw new ServiceConfigurationError("Provider " + clazz.getName() + " could not be instantiated.", e);
        }
    }
}
