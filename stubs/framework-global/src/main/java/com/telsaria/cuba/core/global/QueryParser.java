/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;


/** What a JPQL query selects: its main entity and alias. */
public interface QueryParser {

    String getEntityName();

    String getEntityAlias();

    /** The alias of the given entity in the query's from-clause (null when it is not there). */
    String getEntityAlias(String targetEntity);

    boolean isEntitySelect(String targetEntity);
}
