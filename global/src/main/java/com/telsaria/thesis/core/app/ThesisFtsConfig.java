/*
 * Full-text search settings read from the database. It adds a cap on search filter results
 * (default 10000) and a search results batch size (default 5).
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.fts.global.FtsConfig;

@Source(type = SourceType.DATABASE)
public interface ThesisFtsConfig extends FtsConfig {
    @Property("thesis.fts.maxSearchFilterResults")
    @DefaultInt(10000)
    int getMaxSearchFilterResults();

    @Property("fts.searchResultsBatchSize")
    @DefaultInt(5)
    int getSearchResultsBatchSize();

}
