/*
 * Narrows the reindexing query for an entity when its full-text descriptor carries reindex query
 * clauses. It adds the descriptor's join and where conditions to the base collector's query, and
 * without such clauses the base query is used unchanged.
 */
package com.telsaria.thesis.core.fts;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.fts.core.sys.EntitiesCollector;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter.FilterConditionsParser;
import com.telsaria.thesis.core.fts.index.ThesisEntityDescr;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisEntitiesCollector extends EntitiesCollector {

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    public ThesisEntitiesCollector(MetaClass metaClass) {
        super(metaClass);
    }

    @Override
    protected String getQueryString() {
        String queryString = super.getQueryString();
        // The descriptor is cast to ThesisEntityDescr, so whenever the manager returns one for
        // this metaclass, it must be of that type.
        ThesisEntityDescr entityDescr = (ThesisEntityDescr) entityDescrsManager.getDescrByMetaClass(metaClass);
        if (entityDescr != null && entityDescr.getReindexQueryClauses() != null) {
            FilterConditionsParser.QueryClauses queryClauses = entityDescr.getReindexQueryClauses();

            QueryTransformer transformer = AppBeans.get(QueryTransformerFactory.class).transformer(queryString);
            String whereClause = queryClauses.getWhereClause();
            // drop the first and last character of the where clause
            whereClause = StringUtils.substring(whereClause, 1, whereClause.length() - 1);
            transformer.addJoinAndWhere(queryClauses.getJoinClause(), whereClause);
            return transformer.getResult();
        }
        return queryString;
    }
}
