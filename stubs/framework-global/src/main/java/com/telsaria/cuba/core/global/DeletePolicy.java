/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** What happens to references when an entity is deleted. */
public enum DeletePolicy {
    DENY,
    CASCADE,
    UNLINK
}
