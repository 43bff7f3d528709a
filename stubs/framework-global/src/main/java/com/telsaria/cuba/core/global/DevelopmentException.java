/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A mistake of the application's definitions, with the parameters that point at it. */
public class DevelopmentException extends RuntimeException {

    protected final Map<String, Object> params = new LinkedHashMap<>();

    public DevelopmentException(String message) {
        super(message);
    }

    public DevelopmentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DevelopmentException(String message, String paramKey, Object paramValue) {
        super(message);
        params.put(paramKey, paramValue);
    }

    public DevelopmentException(String message, Map<String, Object> params) {
        super(message);
        this.params.putAll(params);
    }

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    @Override
    public String toString() {
        return super.toString() + (params.isEmpty() ? "" : ", params=" + params);
    }
}
