/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.bali.util;

import java.lang.reflect.Constructor;

/** Loads classes by name and makes instances through the constructor that fits the arguments. */
public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    public static <T> Class<T> getClass(String name) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> c = (Class<T>) Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : ReflectionHelper.class.getClassLoader());
            return c;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class " + name + " is not found", e);
        }
    }

    public static <T> T newInstance(Class<T> cls, Object... params) {
        try {
            for (Constructor<?> c : cls.getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length != params.length) {
                    continue;
                }
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    fits = params[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(params[i]);
                }
                if (fits) {
                    @SuppressWarnings("unchecked")
                    T t = (T) c.newInstance(params);
                    return t;
                }
            }
            throw new NoSuchMethodException("No constructor of " + cls.getName() + " fits the arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to instantiate " + cls.getName(), e);
        }
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
