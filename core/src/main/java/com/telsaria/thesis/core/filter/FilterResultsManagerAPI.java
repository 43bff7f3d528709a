/*
 * Contract of the bean registered under NAME. It runs a full-text filter search that records its
 * result ids under a filter key, and looks up hit details for a search string.
 */
package com.telsaria.thesis.core.filter;

import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.UUID;

public interface FilterResultsManagerAPI {
    String NAME = "ts_FilterResultsManager";

    ThesisFtsFilterResult doFilterSearch(String searchString, String entityName, int filterKey);

    FtsResultHitInfo getResultHitInfo(String searchString, UUID id);

    FtsHitInfo getHitInfo(String searchString, Integer docId);
}
