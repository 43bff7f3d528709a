/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql;

import com.telsaria.cuba.core.sys.jpql.tree.JoinVariableNode;
import com.telsaria.cuba.core.sys.jpql.tree.PathNode;

/** Makes nodes to put into a parsed query. */
public final class JPATreeNodes {

    private JPATreeNodes() {
    }

    public static PathNode createPathNode(String variableName, String... fields) {
        return new PathNode(variableName, fields);
    }

    /** {@code left join <path> <alias>} */
    public static JoinVariableNode createLeftJoinByPath(String alias, PathNode path) {
        JoinVariableNode join = new JoinVariableNode("left join", alias, " ");
        join.addChild(path);
        return join;
    }
}
