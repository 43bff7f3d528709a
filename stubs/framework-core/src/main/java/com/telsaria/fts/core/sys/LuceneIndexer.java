/* Stand-in for the framework (fts core tier): the indexer of entities, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/** Writes the index document of an entity instance (or removes it). */
public interface LuceneIndexer {

    String NAME = "fts_LuceneIndexer";

    /** Told of each document before it is written, to add fields of its own. */
    interface DocumentCreatedListener {
        void onDocumentCreated(Document document, Entity entity, EntityDescr entityDescr);
    }

    void addListener(DocumentCreatedListener listener);

    /** Indexes (INSERT, UPDATE) or removes (DELETE) the instance; must be called inside a transaction. */
    void indexEntity(String entityName, Object entityId, FtsChangeType changeType, IndexWriter writer);
}
