/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.model.Instance;

/** An entity: an instance with an identifier. */
public interface Entity<T> extends Instance {
    T getId();
}
