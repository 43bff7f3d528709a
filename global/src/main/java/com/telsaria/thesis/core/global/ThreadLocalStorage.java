package com.telsaria.thesis.core.global;

import java.util.function.Supplier;

/**
 * Class for storing data that will be accessible only by a specific thread within try-with-resources scope.
 *
 * @param <T> type of thread stored object
 */
public class ThreadLocalStorage<T> {

    private final ThreadLocal<T> threadLocal;

    public ThreadLocalStorage() {
        this(new ThreadLocal<>());
    }

    public ThreadLocalStorage(ThreadLocal<T> threadLocal) {
        this.threadLocal = threadLocal;
    }

    public static <S> ThreadLocalStorage<S> withInitial(Supplier<? extends S> supplier) {
        // With an initial supplier, get() returns the supplied value when nothing has been set on
        // the thread.
        return new ThreadLocalStorage<>(ThreadLocal.withInitial(supplier));
    }

    /**
     * Sets the value at once; the wrapper must be closed to put the previous value back.
     */
    protected ThreadLocalWrapper<T> with(T value) {
        return new ThreadLocalWrapper<>(threadLocal, value);
    }

    /**
     * Stores the object in the thread local storage, calls the supplier that uses the stored object from within,
     * then restores the previously stored value.
     *
     * @param value  value that will be stored and used within the supplier
     * @param action code that expects the thread stored value and returns result
     * @param <V>    type of a returned object
     * @return a result of supplier
     */
    public <V> V with(T value, Supplier<V> action) {
        // The previous value comes back even when the action throws, so nested calls unwind
        // correctly.
        try (ThreadLocalWrapper<T> w = with(value)) {
            return action.get();
        }
    }

    /**
     * Stores the object in the thread local storage, runs the action that uses the stored object from within,
     * then restores the previously stored value.
     *
     * @param value  value that will be stored and used within the action
     * @param action code that expects the thread stored value
     */
    public void with(T value, Runnable action) {
        try (ThreadLocalWrapper<T> w = with(value)) {
            action.run();
        }
    }

    /**
     * Returns thread stored object
     */
    public T get() {
        return threadLocal.get();
    }

    /**
     * Unlike with(), set and remove are not undone automatically.
     */
    public void set(T value) {
        threadLocal.set(value);
    }

    public void remove() {
        threadLocal.remove();
    }
}
