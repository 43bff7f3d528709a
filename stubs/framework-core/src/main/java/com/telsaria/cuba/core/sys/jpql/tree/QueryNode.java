/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

/** A select statement: the query itself or a subquery; children: its clauses (the from and where nodes among them). */
public class QueryNode extends TokenNode {
}
