/*
 * Declares a service that saves a full-text filter query under a filter code and query type, and
 * looks up hit details by filter name, either by hit index or by result id.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.UUID;

public interface FilterResultService {
    String NAME = "ts_FilterResult";
    ThesisFtsFilterResult saveFilterQuery(String filterCode, String queryString, int queryTypeId);
    FtsHitInfo getHitInfo(String nameFilter, Integer hitIndex);
    FtsResultHitInfo getResultHitInfo(String nameFilter, UUID resultId);
}
