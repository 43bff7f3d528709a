package com.telsaria.thesis.core.fts.search;

import com.telsaria.fts.global.EntityInfo;
import com.telsaria.thesis.core.fts.index.ThesisFtsConstants;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.util.BytesRef;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collects the hits of a search over some entities (the searched entity and its descendants). A hit of one
 * of them goes into the result (id → document number). A hit of a linked entity counts for the entities
 * it links to: for entities that store their links, for the parent ids kept in the document; for the
 * others the hit is kept as a reference, and the entities referring to it are found by a second search
 * (see {@link ThesisFtsReferenceSearchCollector}). At most {@code max} ids are collected.
 */
public class ThesisFtsMainSearchCollector extends SimpleCollector {

    protected static final Set<String> STORED_FIELDS = Set.of("entity", "id");

    protected final Map<UUID, Integer> result;
    protected final Set<String> consolidatedNames;
    protected final Set<String> storeLinksEntities;
    protected final int max;
    protected final Map<EntityInfo, Integer> docByReferenceEntityMap = new HashMap<>();

    protected StoredFields storedFields;
    protected BinaryDocValues parentIds;
    protected int docBase;

    public ThesisFtsMainSearchCollector(Map<UUID, Integer> result, Set<String> consolidatedNames,
                                        Set<String> storeLinksEntities, int max) {
        this.result = result;
        this.consolidatedNames = consolidatedNames;
        this.storeLinksEntities = storeLinksEntities;
        this.max = max;
    }

    public Map<EntityInfo, Integer> getDocByReferenceEntityMap() {
        return docByReferenceEntityMap;
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        storedFields = context.reader().storedFields();
        parentIds = context.reader().getBinaryDocValues(ThesisFtsConstants.PARENT_ID);
        docBase = context.docBase;
    }

    @Override
    public void collect(int doc) throws IOException {
        Document document = storedFields.document(doc, STORED_FIELDS);
        String entityName = document.get("entity");
        String id = document.get("id");
        if (entityName == null || id == null) {
            return;
        }
        int globalDoc = docBase + doc;
        if (consolidatedNames.contains(entityName)) {
            add(UUID.fromString(id), globalDoc);
        } else if (storeLinksEntities.contains(entityName)) {
            if (parentIds != null && parentIds.advanceExact(doc)) {
                BytesRef bytes = parentIds.binaryValue();
                ByteBuffer buffer = ByteBuffer.wrap(bytes.bytes, bytes.offset, bytes.length);
                while (buffer.remaining() >= 16) {
                    add(new UUID(buffer.getLong(), buffer.getLong()), globalDoc);
                }
            }
        } else {
            docByReferenceEntityMap.putIfAbsent(new EntityInfo(entityName, UUID.fromString(id)), globalDoc);
        }
    }

    protected void add(UUID id, int doc) {
        if (result.size() < max) {
            result.putIfAbsent(id, doc);
        }
    }

    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
    }
}
