/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * A node of a parsed JPQL query. A leaf holds the text of one token with the white space that stood before
 * it; a node renders as its own text followed by its children, in order, so an unchanged tree gives back
 * the query as it was written.
 */
public class TokenNode extends CommonTree {

    /** The white space before the token in the query text (one space for a node made later). */
    protected String space = " ";

    public TokenNode() {
    }

    public TokenNode(String text, String space) {
        super(new CommonToken(0, text));
        this.space = space;
    }

    /** A node is never a "nil" list node, so adding it adds the node itself, not its children. */
    @Override
    public boolean isNil() {
        return false;
    }

    /** Own text of the node, before its children; empty for a node that is only its children. */
    protected String ownText() {
        return token == null ? "" : space + token.getText();
    }

    public String render() {
        StringBuilder sb = new StringBuilder(ownText());
        if (getChildren() != null) {
            for (Object child : getChildren())
                sb.append(child instanceof TokenNode ? ((TokenNode) child).render() : " " + child);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return render().trim();
    }
}
