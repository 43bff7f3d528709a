package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.fts.global.SearchResult;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.entity.filter.RangeSearchResult;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;
import com.telsaria.thesis.core.fts.ThesisFtsManagerAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * The full-text search service of the clients (cuba_FtsService), over the project's index manager
 * ({@link ThesisFtsManagerAPI}): a search finds the instances the user may see of the given entities (all indexed
 * ones when none are given), each with where the text was found.
 */
@Service(ThesisFtsService.NAME)
public class ThesisFtsServiceBean implements ThesisFtsService {

    @Inject
    protected ThesisFtsManagerAPI ftsManager;

    @Inject
    protected EntityDescrsManager entityDescrsManager;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Override
    public boolean isEntityIndexed(String entityName) {
        return ftsManager.entityIsIndexed(entityName);
    }

    @Override
    public SearchResult search(String searchTerm, List<String> entityNames) {
        List<String> names = entityNames != null ? entityNames
                : new ArrayList<>(entityDescrsManager.getDescrByNameMap().keySet());
        RangeSearchResult found = ftsManager.pagedSearch(searchTerm, names);
        SearchResult result = new SearchResult(searchTerm);
        if (found.getCount() == 0) {
            return result;
        }
        for (Map.Entry<String, Set<UUID>> entry : found.getRange(0, found.getCount()).entrySet()) {
            for (UUID id : entry.getValue()) {
                SearchResultEntry resultEntry = new SearchResultEntry(id, entry.getKey());
                resultEntry.setHitInfos(ftsManager.getResultHitInfo(searchTerm, id).getHits());
                result.addEntry(resultEntry);
            }
        }
        return result;
    }

    @Override
    public String getHitPropertyCaption(String entityName, String hitProperty) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        MetaPropertyPath path = metaClass.getPropertyPath(hitProperty);
        if (path == null) {
            return hitProperty;
        }
        return messages.getTools().getPropertyCaption(path.getMetaProperty().getDomain(), path.getMetaProperty().getName());
    }

    @Override
    public List<String> collectEntityHierarchyNames(String entityName) {
        return ftsManager.collectEntityHierarchyNames(entityName);
    }

    @Override
    public ThesisFtsFilterResult lightSearch(String query, List<String> startsWith) {
        return ftsManager.lightSearch(query, new HashSet<>(startsWith));
    }

    @Override
    public RangeSearchResult pagedSearch(String query, List<String> entities) {
        return ftsManager.pagedSearch(query, entities);
    }
}
