/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql;

import com.telsaria.cuba.core.sys.jpql.tree.*;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A JPQL query parsed into a tree of {@link TokenNode}s: the statement ({@link QueryNode}) with its from
 * clause (range variables, joins with their paths) and where clause (conditions between the top-level
 * and/or, with paths and subqueries as nodes). Other parts are kept as tokens, so the rendered tree is the
 * query as written, with the changes made to the tree.
 */
public class QueryTree {

    private static final Set<String> CLAUSE_END = new HashSet<>(Arrays.asList("where", "group", "order", "having"));
    private static final Set<String> JOIN_WORDS = new HashSet<>(Arrays.asList("left", "inner", "outer", "join", "fetch"));

    protected final DomainModel model;
    protected final QueryNode root;

    private List<String[]> tokens;
    private int pos;

    public QueryTree(DomainModel model, String query) {
        this.model = model;
        this.tokens = tokenize(query);
        this.pos = 0;
        // Any text is accepted here: the stub splits the query by keywords without a grammar, so a
        // malformed query still builds a tree rather than raising a syntax error as the
        // framework's grammar-based parser does.
        this.root = parseStatement(tokens.size());
    }

    public QueryNode getAstTree() {
        return root;
    }

    @Nullable
    public WhereNode getAstWhereNode() {
        return child(root, WhereNode.class);
    }

    @Nullable
    public FromNode getAstFromNode() {
        return child(root, FromNode.class);
    }

    public String getQueryString() {
        return root.render().trim();
    }

    @SuppressWarnings("unchecked")
    private static <T> T child(TokenNode node, Class<T> type) {
        if (node.getChildren() != null) {
            for (Object child : node.getChildren()) {
                if (type.isInstance(child))
                    return (T) child;
            }
        }
        return null;
    }

    /** Tokens as {space before, text}: quoted strings, parameters, words and paths, numbers, operators. */
    static List<String[]> tokenize(String query) {
        List<String[]> result = new ArrayList<>();
        int i = 0;
        int n = query.length();
        while (i < n) {
            int start = i;
            while (i < n && Character.isWhitespace(query.charAt(i)))
                i++;
            String space = query.substring(start, i);
            if (i >= n)
                break;
            int t = i;
            char c = query.charAt(i);
            if (c == '\'') {
                i++;
                while (i < n) {
                    if (query.charAt(i) == '\'') {
                        if (i + 1 < n && query.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
            } else if (c == ':' || c == '?' || Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '{') {
                i++;
                while (i < n && (Character.isLetterOrDigit(query.charAt(i)) || "_$.{}".indexOf(query.charAt(i)) >= 0))
                    i++;
            } else if ((c == '<' || c == '>' || c == '!') && i + 1 < n && (query.charAt(i + 1) == '=' || query.charAt(i + 1) == '>')) {
                i += 2;
            } else {
                i++;
            }
            result.add(new String[]{space, query.substring(t, i)});
        }
        return result;
    }

    private String text(int i) {
        return i < tokens.size() ? tokens.get(i)[1] : "";
    }

    private String lower(int i) {
        return text(i).toLowerCase();
    }

    private TokenNode token(int i) {
        return new TokenNode(tokens.get(i)[1], tokens.get(i)[0]);
    }

    /** Index of the ')' that closes the '(' at i (or the end). */
    private int closing(int i, int end) {
        int depth = 0;
        for (int k = i; k < end; k++) {
            if (text(k).equals("("))
                depth++;
            else if (text(k).equals(")") && --depth == 0)
                return k;
        }
        return end;
    }

    /** A statement from pos up to end: tokens until "from", the from clause, the where clause, the rest as tokens. */
    private QueryNode parseStatement(int end) {
        QueryNode node = new QueryNode();
        while (pos < end && !lower(pos).equals("from"))
            pos = addToken(node, pos, end);
        if (pos < end)
            node.addChild(parseFrom(end));
        if (pos < end && lower(pos).equals("where"))
            node.addChild(parseWhere(end));
        while (pos < end)
            pos = addToken(node, pos, end);
        return node;
    }

    /** Adds the token at i (a parenthesized subquery as a query node between its parentheses); answers the next index. */
    private int addToken(TokenNode node, int i, int end) {
        if (text(i).equals("(") && lower(i + 1).equals("select")) {
            int close = closing(i, end);
            node.addChild(token(i));
            pos = i + 1;
            node.addChild(parseStatement(close));
            if (close < end)
                node.addChild(token(close));
            return Math.min(close + 1, end);
        }
        node.addChild(pathOrToken(i));
        return i + 1;
    }

    private TokenNode pathOrToken(int i) {
        String text = text(i);
        if (text.indexOf('.') > 0 && !text.startsWith(":") && !Character.isDigit(text.charAt(0))
                && !text.startsWith("'")) {
            String[] parts = text.split("\\.");
            return new PathNode(parts[0], Arrays.asList(parts).subList(1, parts.length), tokens.get(i)[0]);
        }
        return token(i);
    }

    private FromNode parseFrom(int end) {
        FromNode from = new FromNode();
        from.addChild(token(pos++));
        IdentificationVariableNode current = null;
        while (pos < end && !CLAUSE_END.contains(lower(pos))) {
            if (text(pos).equals(",")) {
                from.addChild(token(pos++));
                current = null;
            } else if (JOIN_WORDS.contains(lower(pos)) && current != null) {
                String space = tokens.get(pos)[0];
                StringBuilder spec = new StringBuilder(text(pos++));
                while (pos < end && JOIN_WORDS.contains(lower(pos)))
                    spec.append(' ').append(text(pos++));
                TokenNode path = pathOrToken(pos++);
                if (lower(pos).equals("as"))
                    pos++;
                String alias = pos < end && !CLAUSE_END.contains(lower(pos)) && !text(pos).equals(",")
                        && !JOIN_WORDS.contains(lower(pos)) ? text(pos++) : "";
                JoinVariableNode join = new JoinVariableNode(spec.toString(), alias, space);
                join.addChild(path);
                current.addChild(join);
            } else if (current == null && pos + 1 < end) {
                String space = tokens.get(pos)[0];
                String entityName = text(pos++);
                String declaration = entityName;
                if (lower(pos).equals("as"))
                    declaration += " " + text(pos++);
                String alias = text(pos++);
                current = new IdentificationVariableNode(entityName, alias, declaration + " " + alias, space, model);
                from.addChild(current);
            } else {
                pos = addToken(from, pos, end);
            }
        }
        return from;
    }

    /**
     * The where clause is only split at top-level and/or into flat token lists, and a
     * parenthesized group stays inside one condition, whereas the framework builds a nested
     * condition tree with typed nodes for operators and operands.
     */
    private WhereNode parseWhere(int end) {
        WhereNode where = new WhereNode();
        where.addChild(token(pos++));
        SimpleConditionNode condition = null;
        int depth = 0;
        while (pos < end && !(depth == 0 && (lower(pos).equals("group") || lower(pos).equals("order")
                || lower(pos).equals("having")))) {
            String word = lower(pos);
            if (depth == 0 && (word.equals("and") || word.equals("or"))) {
                where.addChild(token(pos++));
                condition = null;
                continue;
            }
            if (condition == null) {
                condition = new SimpleConditionNode();
                where.addChild(condition);
            }
            if (text(pos).equals("(") && !lower(pos + 1).equals("select"))
                depth++;
            else if (text(pos).equals(")"))
                depth--;
            pos = addToken(condition, pos, end);
        }
        return where;
    }
}
