/*
 * Runs a lightweight full-text search over an entity and its hierarchy, stores the matching ids in
 * the query results store under a fresh key, and returns that key so a later query can filter by
 * it. Keys come from a counter kept in the user session.
 */
package com.telsaria.thesis.core.fts;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.app.queryresults.QueryResultsManagerAPI;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(ThesisFtsFilterHelper.NAME)
public class ThesisFtsFilterHelper {

    public static final String NAME = "ts_ThesisFtsFilterHelper";

    @Inject
    protected ThesisFtsManagerAPI thesisFtsManagerAPI;
    @Inject
    protected QueryResultsManagerAPI queryResultsManagerAPI;
    @Inject
    protected UserSessionSource userSessionSource;

    public int search(String searchTerm, String entityName) {
        Set<String> entityNames = Sets.newHashSet(thesisFtsManagerAPI.collectEntityHierarchyNames(entityName));

        // The term is lowercased before searching. The entity set holds the names from
        // collectEntityHierarchyNames with duplicates removed.
        ThesisFtsFilterResult thesisFtsFilterResult = thesisFtsManagerAPI.lightSearch(searchTerm.toLowerCase(), entityNames);
        List<UUID> ids = new ArrayList<>(thesisFtsFilterResult.getEntityIds());

        int queryKey = getNextQueryKey();
        queryResultsManagerAPI.insert(queryKey, ids);
        return queryKey;
    }

    /**
     * A per-session counter kept under the _queryKey attribute: the first call in a session
     * returns 1, the next returns 2, and so on.
     */
    protected int getNextQueryKey() {
        UserSession userSession = userSessionSource.getUserSession();
        Integer queryKey = (Integer) userSession.getAttribute("_queryKey");
        if (queryKey == null) {
            queryKey = 1;
        } else {
            queryKey++;
        }
        userSession.setAttribute("_queryKey", queryKey);
        return queryKey;
    }
}
