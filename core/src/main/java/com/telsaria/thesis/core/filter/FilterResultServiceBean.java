/*
 * Spring service named ts_FilterResult that exposes full-text filter searches and hit lookups. It
 * passes each call unchanged to the injected FilterResultsManagerAPI bean.
 */
package com.telsaria.thesis.core.filter;

import com.telsaria.thesis.core.app.FilterResultService;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("ts_FilterResult")
public class FilterResultServiceBean implements FilterResultService {

    @Inject
    FilterResultsManagerAPI filterAPI;


    /**
     * The call performs the full search, not only a save. The result ids are stored under
     * filterKey by the manager, and null can come back.
     */
    @Override
    public ThesisFtsFilterResult saveFilterQuery(String searchString, String entityName, int filterKey) {
        return filterAPI.doFilterSearch(searchString, entityName, filterKey);
    }

    @Override
    public FtsHitInfo getHitInfo(String searchString, Integer docId) {
        return filterAPI.getHitInfo(searchString, docId);
    }

    @Override
    public FtsResultHitInfo getResultHitInfo(String searchString, UUID id) {
        return filterAPI.getResultHitInfo(searchString, id);
    }
}
