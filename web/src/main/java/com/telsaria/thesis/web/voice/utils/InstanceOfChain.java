/*
 * Emulates a type switch. when(value) wraps an object, each is(...) tests it against a class and
 * runs only the first matching handler, and result() or mapResult() then reads the outcome.
 * otherwise(...) matches any non-null value, so it belongs last, and a null value matches nothing.
 */
package com.telsaria.thesis.web.voice.utils;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class InstanceOfChain<V> {
    final Object value;

    protected Function<Object, V> resultFunction;

    protected V result;

    public InstanceOfChain(Object value) {
        this.value = value;
    }

    public static <V> InstanceOfChain<V> when(Object value) {
        return new InstanceOfChain<>(value);
    }

    public <T> InstanceOfChain<V> is(Class<T> clazz, Function<T, V> function) {
        // After one handler has matched, later is calls are skipped even if they would also match,
        // so the order of the calls sets their priority.
        if (resultFunction == null && clazz.isInstance(value)) {
            resultFunction = (Function<Object, V>) function;
            result = resultFunction.apply(value);
        }
        return this;
    }

    public <T> InstanceOfChain<V> is(Class<T> clazz, Consumer<T> function) {
        // Consumer handlers yield null, so result() is null after one of them matches. mapResult
        // still detects that match through resultFunction.
        return is(clazz, v -> {
            function.accept(v);
            return null;
        });
    }

    public InstanceOfChain<V> otherwise(Supplier<V> supplier) {
        return is(Object.class, (Function<Object, V>) o -> supplier.get());
    }

    public <S> S mapResult(Function<V, S> matchedFunction, Supplier<S> notMatchedSupplier) {
        if (resultFunction != null) {
            return matchedFunction.apply(result);
        } else {
            return notMatchedSupplier.get();
        }
    }

    public V result() {
        return this.result;
    }
}
