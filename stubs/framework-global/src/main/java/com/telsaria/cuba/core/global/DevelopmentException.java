/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.LinkedHashMap;
import java.util.Map;

/** An error of the application's own making (a wrong setting, a missing definition), with its details. */
public class DevelopmentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new LinkedHashMap<>();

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
        return params;
    }
}
