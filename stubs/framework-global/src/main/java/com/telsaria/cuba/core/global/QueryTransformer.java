/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Set;

/** Changes a JPQL query; in added clauses "{E}" stands for the alias of the query's entity. */
public interface QueryTransformer {

    void addWhere(String where);

    /** Adds the condition as it is ("{E}" not replaced). */
    void addWhereAsIs(String where);

    void addJoinAndWhere(String join, String where);

    /** Makes the query count the entities it selects (and drops its ordering). */
    void replaceWithCount();

    /** The parameters named in the clauses added. */
    Set<String> getAddedParams();

    String getResult();
}
