/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

/** One condition of a where clause: its tokens, with the paths as path nodes and subqueries as query nodes. */
public class SimpleConditionNode extends TokenNode {
}
