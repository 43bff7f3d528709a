/*
 * Extends the platform data service so that every single-entity load first checks the load
 * context. For Card and TaskGroup entities, including subclasses, it limits the query to one
 * result. When such a load gives only an id, it first builds an id query.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataServiceBean;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisDataServiceBean extends DataServiceBean {

    @Inject
    private Metadata metadata;

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> loadContext) {
        addDistinctToSingleCardQuery(loadContext);
        return super.load(loadContext);
    }

    protected void addDistinctToSingleCardQuery(LoadContext loadContext) {
        LoadContext.Query query = loadContext.getQuery();
        // A context with neither query text nor an id is rejected for every entity type, before
        // the entity type is even checked.
        if ((query == null || StringUtils.isBlank(query.getQueryString())) && loadContext.getId() == null) {
            throw new IllegalArgumentException("QueryString is empty");
        }
        MetaClass metaClass = metadata.getSession().getClassNN(loadContext.getMetaClass());
        // isAssignableFrom also matches subclasses of Card and TaskGroup.
        if (Card.class.isAssignableFrom(metaClass.getJavaClass()) ||
            TaskGroup.class.isAssignableFrom(metaClass.getJavaClass())) {

            String queryString = query != null ? query.getQueryString() : "";

            if (query == null || StringUtils.isBlank(queryString)) {
                // Loading entity 42 of such a class by id alone yields "select e from <metaclass
                // name> e where e.id = :entityId" with entityId bound to 42.
                queryString = "select e from " + metaClass.getName() + " e where e.id = :entityId";

                query = loadContext.setQueryString(queryString);
                query.setParameters(Collections.singletonMap("entityId", loadContext.getId()));
            }

            // The limit also applies to a caller's own query, so a query that would return many
            // cards yields only the first row. Queries for other entity types are passed on
            // unchanged.
            query.setMaxResults(1);
        }
    }

}
