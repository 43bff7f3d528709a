package com.telsaria.thesis.core.fts;

import com.telsaria.fts.core.app.FtsManagerAPI;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.RangeSearchResult;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface ThesisFtsManagerAPI extends FtsManagerAPI {

    /**
     * Searches the named entity together with all its descendants.
     */
    ThesisFtsFilterResult lightSearch(String searchTerm, String entityName);

    ThesisFtsFilterResult lightSearch(String searchTerm, Set<String> entityName);

    boolean entityIsIndexed(String entityName);

    void updateEntities(String oldEntityName, String newEntityName);

    /**
     * Returns false at once if writing is already under way; a caller that gets true must call
     * endWriting.
     */
    boolean tryStartWriting();

    void endWriting();

    RangeSearchResult pagedSearch(String searchTerm, List<String> entityNames);

    /**
     * Throws IllegalArgumentException for an unknown entity name.
     */
    List<String> collectEntityHierarchyNames(String entityName);

    /**
     * Where the search term matched in the index document docId and the highlighted fragment; null
     * when no field of it can be told.
     */
    FtsHitInfo getHitInfo(String searchTerm, Integer docId);

    /**
     * The hits of the search term in the index documents of the entity with the given id.
     */
    FtsResultHitInfo getResultHitInfo(String searchTerm, UUID id);
}
