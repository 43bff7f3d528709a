/* Stand-in for the framework (fts core tier), written from the project's callers; not the maker's code. */
package com.telsaria.fts.core.app;

import com.telsaria.chile.core.model.MetaClass;

/** Full-text index management. */
public interface FtsManagerAPI {

    String NAME = "cuba_FtsManager";

    /** Queues every instance of the entity for indexing; returns how many. */
    int reindexEntity(String entityName);

    /** Queues every indexed entity for indexing. */
    void reindexAll();
}
