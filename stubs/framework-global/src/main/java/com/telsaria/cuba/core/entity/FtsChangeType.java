/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

/** What happened to an entity that full-text search indexes. */
public enum FtsChangeType {
    INSERT,
    UPDATE,
    DELETE
}
