/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** No view of that name is defined for the entity. */
public class ViewNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ViewNotFoundException(String message) {
        super(message);
    }
}
