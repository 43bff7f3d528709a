/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

/** A join of the from clause ({@code left join ca.department dep}); its child is the joined path. */
public class JoinVariableNode extends TokenNode {

    protected final String joinSpec;
    protected final String variableName;

    /** @param joinSpec the join keywords as written ("join", "left join", "inner join fetch") */
    public JoinVariableNode(String joinSpec, String variableName, String space) {
        this.joinSpec = joinSpec;
        this.variableName = variableName;
        this.space = space;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder(space).append(joinSpec);
        if (getChildren() != null) {
            for (Object child : getChildren())
                sb.append(child instanceof TokenNode ? ((TokenNode) child).render() : " " + child);
        }
        return sb.append(' ').append(variableName).toString();
    }
}
