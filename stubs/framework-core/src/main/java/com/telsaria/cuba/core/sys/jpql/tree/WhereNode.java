/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

/** The where clause: the "where" token, then the conditions between the top-level and/or operators. */
public class WhereNode extends TokenNode {
}
