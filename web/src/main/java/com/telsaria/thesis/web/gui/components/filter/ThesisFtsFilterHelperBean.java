/*
 * Runs a full-text search over an entity and its subtypes and stores the matched ids under a new
 * query key. It returns that key with a LazyHitInfoMap, so hit tooltips are fetched only for ids
 * that are later read.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.gui.components.filter.FtsFilterHelper;
import com.telsaria.fts.app.FtsFilterHelperBean;
import com.telsaria.thesis.core.app.ThesisFtsService;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ThesisFtsFilterHelperBean extends FtsFilterHelperBean {

    @Override
    public FtsFilterHelper.FtsSearchResult search(String searchTerm, String entityName) {
        List<String> entityNames = ftsService.collectEntityHierarchyNames(entityName);
        // The cast requires ftsService to be a ThesisFtsService. The search uses the lowercased
        // term, but the hit map gets the original term.
        ThesisFtsFilterResult thesisFtsFilterResult = ((ThesisFtsService) ftsService).lightSearch(searchTerm.toLowerCase(), entityNames);
        List<UUID> ids = new ArrayList<>(thesisFtsFilterResult.getEntityIds());

        int queryKey = getNextQueryKey();
        // The ids are stored under the new key, so later queries can refer to this result set by
        // the key alone.
        queryResultsService.insert(queryKey, ids);

        FtsFilterHelper.FtsSearchResult ftsSearchResult = new FtsFilterHelper.FtsSearchResult();
        ftsSearchResult.setQueryKey(queryKey);
        ftsSearchResult.setHitInfos(new LazyHitInfoMap(entityName, thesisFtsFilterResult, searchTerm));
        return ftsSearchResult;
    }
}
