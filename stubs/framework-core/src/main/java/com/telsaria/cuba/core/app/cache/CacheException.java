/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

/** Loading the items of an objects cache failed. */
public class CacheException extends Exception {

    private static final long serialVersionUID = 1L;

    public CacheException(Throwable cause) {
        super(cause);
    }

    public CacheException(String message) {
        super(message);
    }
}
