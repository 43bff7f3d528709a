/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.app;

import com.telsaria.cuba.core.app.QueryResultsService;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.filter.FtsFilterHelper;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/** {@link FtsFilterHelper} over the full-text search service. */
public class FtsFilterHelperBean implements FtsFilterHelper {

    public static final String QUERY_KEY_PARAM = "component$genericFilter.fts";

    @Inject
    protected FtsService ftsService;
    @Inject
    protected QueryResultsService queryResultsService;
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public boolean isEntityIndexed(String entityName) {
        return ftsService.isEntityIndexed(entityName);
    }

    @Override
    public FtsSearchResult search(String searchTerm, String entityName) {
        List<String> entityNames = ftsService.collectEntityHierarchyNames(entityName);
        SearchResult searchResult = ftsService.search(searchTerm.toLowerCase(), entityNames);
        List<UUID> ids = new ArrayList<>();
        Map<UUID, String> hitInfos = new HashMap<>();
        for (String name : entityNames) {
            for (SearchResultEntry entry : searchResult.getEntriesByEntityName(name)) {
                UUID id = (UUID) entry.getEntityId();
                ids.add(id);
                List<String> hits = new ArrayList<>();
                for (HitInfo hitInfo : entry.getHitInfos()) {
                    hits.add(hitInfo.getHighlightedText());
                }
                hitInfos.put(id, String.join("; ", hits));
            }
        }
        int queryKey = getNextQueryKey();
        queryResultsService.insert(queryKey, ids);
        FtsSearchResult result = new FtsSearchResult();
        result.setQueryKey(queryKey);
        result.setHitInfos(hitInfos);
        return result;
    }

    @Override
    public String createFtsWhereClause(String entityName) {
        return "{E}.id in (select q.entityId from sys$QueryResult q where q.sessionId = :session$userSessionId"
                + " and q.queryKey = :" + QUERY_KEY_PARAM + ")";
    }

    /** Query keys count up per user session from 1. */
    protected int getNextQueryKey() {
        UserSession userSession = userSessionSource.getUserSession();
        Integer queryKey = userSession.getAttribute("_queryKey");
        queryKey = queryKey == null ? 1 : queryKey + 1;
        userSession.setAttribute("_queryKey", queryKey);
        return queryKey;
    }
}
