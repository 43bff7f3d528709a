/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity.contracts;

import java.util.ArrayList;
import java.util.Collection;

/** A list of entity ids, usable directly as an "in" query parameter. */
public class Ids<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public Ids(Collection<? extends T> ids) {
        super(ids);
    }

    public static <T> Ids<T> of(Collection<? extends T> ids) {
        return new Ids<>(ids);
    }
}
