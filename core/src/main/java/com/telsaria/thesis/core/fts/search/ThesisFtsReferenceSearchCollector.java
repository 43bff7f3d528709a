package com.telsaria.thesis.core.fts.search;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the entities that link to a referenced document found by the main search: each hit's id goes
 * into the result with the document number of the reference (the document whose text matched), up to
 * {@code max} ids.
 */
public class ThesisFtsReferenceSearchCollector extends SimpleCollector {

    protected final Map<UUID, Integer> result;
    protected final int max;
    protected int currentReferenceDoc;
    protected StoredFields storedFields;

    public ThesisFtsReferenceSearchCollector(Map<UUID, Integer> result, int max) {
        this.result = result;
        this.max = max;
    }

    public void setCurrentReferenceDoc(int currentReferenceDoc) {
        this.currentReferenceDoc = currentReferenceDoc;
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        storedFields = context.reader().storedFields();
    }

    @Override
    public void collect(int doc) throws IOException {
        String id = storedFields.document(doc, Set.of("id")).get("id");
        if (id != null && result.size() < max) {
            result.putIfAbsent(UUID.fromString(id), currentReferenceDoc);
        }
    }

    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
    }
}
