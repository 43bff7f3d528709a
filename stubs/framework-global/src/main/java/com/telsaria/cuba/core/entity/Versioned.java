/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

/** An entity with an optimistic-lock version. */
public interface Versioned {
    Integer getVersion();

    void setVersion(Integer version);
}
