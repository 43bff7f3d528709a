/*
 * Try-with-resources helper: it sets a thread-local value on construction and puts back the
 * previous value on close.
 */
package com.telsaria.thesis.core.global;

class ThreadLocalWrapper<T> implements AutoCloseable {

    private final ThreadLocal<T> threadLocal;

    private final T oldValue;

    ThreadLocalWrapper(ThreadLocal<T> threadLocal, T value) {
        this.threadLocal = threadLocal;
        // The old value is read before the new one is set, so nested scopes unwind in order.
        this.oldValue = threadLocal.get();
        threadLocal.set(value);
    }

    @Override
    public void close() {
        threadLocal.set(oldValue);
    }
}
