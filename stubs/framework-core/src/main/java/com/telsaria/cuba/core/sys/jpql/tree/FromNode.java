/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

/** The from clause: the "from" token, the range variables with their joins, the commas between them. */
public class FromNode extends TokenNode {
}
