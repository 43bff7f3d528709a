/*
 * Exposes the parsed query tree of the AST-based query transformer, so that QueryReplaceTools can
 * change the tree before reading back the query string.
 */
package com.telsaria.thesis.core.sys.jpql;

import com.telsaria.cuba.core.sys.jpql.DomainModel;
import com.telsaria.cuba.core.sys.jpql.QueryTree;
import com.telsaria.cuba.core.sys.jpql.transform.QueryTransformerAstBased;

public class ThesisQueryTransformerAstBased extends QueryTransformerAstBased {

    public ThesisQueryTransformerAstBased(DomainModel model, String query) {
        super(model, query);
    }

    public QueryTree getQueryTree() {
        return getTree();
    }
}
