/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.Set;

/** Changes a JPQL query: adds where-conditions and joins, or turns it into a count query. */
public interface QueryTransformer {

    void addWhere(String where);

    void addWhereAsIs(String where);

    void addJoinAndWhere(String join, String where);

    void replaceWithCount();

    String getResult();

    Set<String> getAddedParams();
}
