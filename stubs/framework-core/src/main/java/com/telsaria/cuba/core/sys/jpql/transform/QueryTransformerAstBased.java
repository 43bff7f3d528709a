/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.transform;

import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.core.sys.jpql.DomainModel;
import com.telsaria.cuba.core.sys.jpql.QueryTree;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import java.util.HashSet;
import java.util.Set;

/**
 * A query transformer over the parsed tree of the query ({@link QueryTree}): the tree may be changed in
 * place; the result is the rendered tree. The where/join additions work on the text of the current result
 * and parse it again. A prototype bean: {@link QueryTransformerFactory} makes one per query.
 */
@Component(QueryTransformerAstBased.NAME)
@Scope("prototype")
public class QueryTransformerAstBased implements QueryTransformer {

    public static final String NAME = "cuba_QueryTransformer";

    protected final DomainModel model;
    protected QueryTree tree;
    protected final Set<String> addedParams = new HashSet<>();

    public QueryTransformerAstBased(DomainModel model, String query) {
        this.model = model;
        this.tree = new QueryTree(model, query);
    }

    protected QueryTree getTree() {
        return tree;
    }

    private void change(java.util.function.Consumer<QueryTransformer> change) {
        QueryTransformer text = QueryTransformerFactory.createTextTransformer(getResult());
        change.accept(text);
        addedParams.addAll(text.getAddedParams());
        tree = new QueryTree(model, text.getResult());
    }

    @Override
    public void addWhere(String where) {
        change(t -> t.addWhere(where));
    }

    @Override
    public void addWhereAsIs(String where) {
        change(t -> t.addWhereAsIs(where));
    }

    @Override
    public void addJoinAndWhere(String join, String where) {
        change(t -> t.addJoinAndWhere(join, where));
    }

    @Override
    public void replaceWithCount() {
        change(QueryTransformer::replaceWithCount);
    }

    @Override
    public Set<String> getAddedParams() {
        return addedParams;
    }

    @Override
    public String getResult() {
        return tree.getQueryString();
    }
}
