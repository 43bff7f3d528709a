/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.global;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

/** Full-text search settings. */
@Source(type = SourceType.DATABASE)
public interface FtsConfig extends Config {

    @Property("fts.enabled")
    @DefaultBoolean(false)
    boolean getEnabled();

    void setEnabled(boolean enabled);

    @Property("fts.maxSearchResults")
    @DefaultInt(100)
    int getMaxSearchResults();

    @Property("fts.indexDir")
    String getIndexDir();

    /** How many instances of an entity one reindex batch queues. */
    @Property("fts.reindexBatchSize")
    @DefaultInt(5000)
    int getReindexBatchSize();

    /** How many queue records one run of the queue processing indexes. */
    @Property("fts.indexingBatchSize")
    @DefaultInt(300)
    int getIndexingBatchSize();
}
