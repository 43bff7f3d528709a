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
}
