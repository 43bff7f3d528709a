/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

/** Loading classes by name. */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /** The class of that name, loaded by the thread's class loader (or this one's when the thread has none). */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClass(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return (Class<T>) Class.forName(name, true, loader != null ? loader : ReflectionHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new instance of the class by the public constructor whose parameters take the arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class<T> clazz, Object... params) throws NoSuchMethodException {
        for (java.lang.reflect.Constructor<?> constructor : clazz.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != params.length)
                continue;
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++)
                fits = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
            if (fits) {
                try {
                    return (T) constructor.newInstance(params);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Unable to create " + clazz.getName(), e);
                }
            }
        }
        throw new NoSuchMethodException("No constructor of " + clazz.getName() + " fits the arguments");
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
