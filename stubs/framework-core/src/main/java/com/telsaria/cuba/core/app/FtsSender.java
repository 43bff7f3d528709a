/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.FtsChangeType;

/** Queues entity changes for full-text indexing. */
public interface FtsSender {

    String NAME = "cuba_FtsSender";

    void enqueue(String entityName, Object entityId, FtsChangeType changeType);

    /** Queues every entity that full-text search indexes. */
    void initDefault();
}
