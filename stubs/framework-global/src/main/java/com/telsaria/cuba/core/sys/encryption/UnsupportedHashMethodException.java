/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.encryption;

/** No encryption module has the hash method a user's password was stored with. */
public class UnsupportedHashMethodException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedHashMethodException() {
        super("Unsupported password hash method");
    }
}
