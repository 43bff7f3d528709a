/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** Reads the main entity of a JPQL query. */
public interface QueryParser {

    String getEntityName();

    String getEntityAlias();
}
