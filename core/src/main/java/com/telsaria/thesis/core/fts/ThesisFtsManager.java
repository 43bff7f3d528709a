/*
 * Extends the base full-text search manager with filter searches that turn a term into entity ids,
 * a paged search that keeps only ids surviving a query with the persistence security constraints
 * applied, renaming of entity names inside the Lucene index, batched reindexing and hit
 * highlighting. Searches go through the injected ThesisLuceneSearcher, and every index searcher
 * obtained here through getSearcher is released in a finally block. A per-thread flag marks calls
 * made from reindexNextBatch or reindexEntity, and runSearchableIf reads it to skip searchable-if
 * scripts when the descriptor asks. Writers call tryStartWriting and, on success, endWriting; both
 * work on the inherited write lock.
 */
package com.telsaria.thesis.core.fts;

import com.google.common.base.Strings;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.entity.FtsQueue;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.MetadataLoader;
import com.telsaria.fts.core.app.FtsManager;
import com.telsaria.fts.core.sys.EntitiesCollector;
import com.telsaria.fts.core.sys.EntityAttributeAnalyzer;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.fts.core.sys.IndexSearcherProvider;
import com.telsaria.fts.core.sys.LuceneIndexerBean;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.thesis.core.app.ThesisFtsConfig;
import com.telsaria.thesis.core.app.dbms.BatchQuerySupplier;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.thesis.core.entity.filter.RangeSearchResult;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;
import com.telsaria.thesis.core.fts.highlighter.ThesisFastVectorHighlighter;
import com.telsaria.thesis.core.fts.highlighter.ThesisFragmentsBuilder;
import com.telsaria.thesis.core.fts.index.ThesisEntityDescr;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.core.global.ThreadLocalStorage;
import com.telsaria.thesis.core.global.TsPersistenceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.jws.Oneway;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThesisFtsManager extends FtsManager implements ThesisFtsManagerAPI {

    @Inject
    protected MetadataLoader metadataLoader;

    @Inject
    protected Persistence persistence;

    @Inject
    protected PersistenceSecurity persistenceSecurity;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Lucene searcher behind every search and highlight here; its getSearcher hands out an index
     * searcher that the caller must give back to indexSearcherProvider.
     */
    @Inject
    private volatile ThesisLuceneSearcher searcher = null;

    @Inject
    protected IndexSearcherProvider indexSearcherProvider;

    /**
     * Per-thread flag that is false unless a call runs inside reindexNextBatch or reindexEntity;
     * runSearchableIf reads it, so the scripts must be evaluated on the thread that set it.
     */
    protected ThreadLocalStorage<Boolean> executedFromReindexMethodTl = ThreadLocalStorage.withInitial(() -> false);

    private ThesisFtsConfig config;

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    @Inject
    public void setThesisConfigProvider(Configuration configuration) {
        config = configuration.getConfig(ThesisFtsConfig.class);
    }

    @Override
    public boolean tryStartWriting() {
        boolean locked = writeLock.tryLock();
        if (locked) {
            writing = true;
        }
        return locked;
    }

    @Override
    @Oneway
    public void endWriting() {
        writing = false;
        writeLock.unlock();
    }

    @Override
    public RangeSearchResult pagedSearch(String searchTerm, List<String> entityNames) {
        RangeSearchResult result = new RangeSearchResult();

        Transaction tx = persistence.createTransaction();
        try {
            for (String entityName : entityNames) {
                ThesisFtsFilterResult thesisFtsFilterResult = lightSearch(searchTerm.toLowerCase(), entityName);

                Set<UUID> entityIds = createEntry(entityName, thesisFtsFilterResult.getEntityIds());

                if (CollectionUtils.isNotEmpty(entityIds)) {
                    result.put(entityName, entityIds);
                }
            }

            tx.commit();
        } finally {
            tx.end();
        }

        return result;
    }

    /**
     * Returns the ids that the JPQL query over entity key still returns once the security
     * constraints are applied, in the order the database helper yields them. Empty input returns
     * null without running a query; pagedSearch treats null like an empty set.
     */
    private Set<UUID> createEntry(String key, Set<UUID> ids) {
        if (ids.isEmpty()) {
            return null;
        }

        return new LinkedHashSet<>(ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(
                persistence.getEntityManager(), s -> {
                    BatchQuerySupplier.BatchQuery<UUID> q = s.createQuery(
                            "select e.id from " + key + " e " +
                                    "   where e.id in :ids", UUID.class);
                    persistenceSecurity.applyConstraints(q);

                    return q;
                }, "ids", new ArrayList<>(ids)));
    }

    @Override
    public ThesisFtsFilterResult lightSearch(String searchTerm, String entityName) {
        List<MetaClass> consolidated = consolidatedMetaClass(entityName);

        Set<String> consolidatedNames = new HashSet<>(consolidated.size());
        for (MetaClass mc : consolidated) {
            consolidatedNames.add(mc.getName());
        }

        return lightSearch(searchTerm, consolidatedNames);
    }

    @Override
    public ThesisFtsFilterResult lightSearch(String searchTerm, Set<String> entityNames) {
        int max = config.getMaxSearchFilterResults();

        Map<UUID, Integer> allFieldResults = searcher.searchAllFieldLight(searchTerm, entityNames, max);

        return new ThesisFtsFilterResult(allFieldResults);
    }

    @Override
    public boolean entityIsIndexed(String entityName) {
        List<MetaClass> consolidated = consolidatedMetaClass(entityName);

        for (MetaClass mClass : consolidated) {
            if (showInResults(mClass.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lists the meta class first, then its descendants. An unknown name gives an empty list rather
     * than an error.
     */
    protected List<MetaClass> consolidatedMetaClass(String entityName) {
        List<MetaClass> consolidated = new ArrayList<>();

        MetaClass metaClass = metadataLoader.getSession().getClass(entityName);

        if (metaClass != null) {
            consolidated.add(metaClass);
            consolidated.addAll(metaClass.getDescendants());
        }

        return consolidated;
    }

    @Override
    public void updateEntities(String oldEntityName, String newEntityName) {
        try {
            Pair<List<Document>, String> searchResult = searcher.searchLuceneDocuments(oldEntityName);
            List<Document> docs = searchResult.getFirst();
            String fieldName = searchResult.getSecond();
            if (CollectionUtils.isNotEmpty(docs)) {
                IndexWriter writer = new IndexWriter(directoryProvider.getDirectory(), new IndexWriterConfig(new EntityAttributeAnalyzer()));
                try {
                    for (Document doc : docs) {
                        //noinspection ConstantConditions
                        Field field = (Field) doc.getField(fieldName);

                        // The field is found by the name the searcher returned, which is also the
                        // field of the delete term below, so the rewrite and the delete stay in
                        // step.
                        field.setStringValue(newEntityName);
                    }
                    writer.updateDocuments(new Term(fieldName, oldEntityName), docs);
                } finally {
                    writer.close();
                }
            }
        } catch (RuntimeException e) {
            //search index cannot yet be initialized on startup
            if (e.getCause() == null || e.getCause().getMessage() == null
                    || !e.getCause().getMessage().contains("no segments* file found")) {
                throw e;
            } else {
                log.warn("Index segments file not found");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> collectEntityHierarchyNames(String entityName) {
        MetaClass metaClass = metadata.getClass(entityName);
        if (metaClass == null)
            throw new IllegalArgumentException("Entity with name " + entityName + " does not exist");

        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass);
        List<String> result = new ArrayList<>();

        result.add(originalMetaClass.getName());

        for (MetaClass descendantMetaClass : originalMetaClass.getDescendants()) {
            result.add(descendantMetaClass.getName());
        }

        return result;
    }

    @Override
    public int reindexNextBatch() {
        return executedFromReindexMethodTl.with(true, this::_reindexNextBatch);
    }

    protected int _reindexNextBatch() {
        // Returns 0 and does nothing when the application is not started, full-text search is
        // disabled, or no entity waits to be reindexed.
        if (!isApplicationContextStarted() || !ftsConfig.getEnabled())
            return 0;

        if (reindexEntitiesQueue.isEmpty())
            return 0;

        log.debug("Start reindexing next entities batch");

        // tryLock does not wait: while another reindex holds the lock, this call returns 0 and the
        // queue is tried again on a later call.
        boolean locked = reindexLock.tryLock();
        if (!locked) {
            log.info("Unable to reindex next batch of entities: reindexing at the moment");
            return 0;
        }
        try {
            authentication.begin();
            reindexing = true;

            // element reads the head of the queue without removing it. The name stays there across
            // calls until a batch comes back shorter than the batch size: with a batch size of
            // 100, a load of 100 keeps it, and a load of 40, or 0, removes it.
            MetaClass metaClass = metadata.getClassNN(reindexEntitiesQueue.element());
            EntityDescr entityDescr = entityDescrsManager.getDescrByEntityName(metaClass.getName());
            if (entityDescr == null)
                return 0;

            return persistence.callInTransaction((EntityManager em) -> {
                int count = 0;
                EntitiesCollector collector = (EntitiesCollector)
                        AppBeans.getPrototype("fts_EntitiesCollector", metaClass);
                collector.setExcludeFromQueue(true);
                // Without a searchable-if script every loaded instance qualifies, so only ids are
                // loaded and each one is queued for INSERT.
                if (Strings.isNullOrEmpty(entityDescr.getSearchableIfScript())) {
                    collector.setIdOnly(true);

                    List<Object> ids = executeInStoreTx(metaClass, collector::loadResults);

                    for (Object id : ids) {
                        ftsSender.enqueue(entityDescr.getMetaClass().getName(), id, FtsChangeType.INSERT);
                        count++;
                    }

                    if (ids.size() < ftsConfig.getReindexBatchSize()) {
                        reindexEntitiesQueue.remove();
                    }

                    log.debug("{} instances of {} was added to the FTS queue", count, metaClass.getName());
                } else {
                    // With a script, whole entities are loaded and each is checked by
                    // runSearchableIf. Those that pass are queued, and the rest become fake queue
                    // records.
                    List<FtsQueue> currentFakeQueueItems = new ArrayList<>();
                    List<Object> ids = new ArrayList<>();
                    // A one-element array lets the lambda record the loaded count, because a
                    // lambda can only capture effectively final locals.
                    int[] objectsSize = {0};

                    executeInStoreTx(metaClass, () -> {
                        List<Object> objects = collector.loadResults();
                        objectsSize[0] = objects.size();
                        for (Object obj : objects) {
                            Entity entity = (Entity) obj;

                            if (runSearchableIf(entity, entityDescr)) {
                                ids.add(entity.getId());
                            } else {
                                currentFakeQueueItems.add(createFakeFtsQueue(metaClass.getName(), entity.getId()));
                            }
                        }
                        return null;
                    });

                    for (Object id : ids) {
                        ftsSender.enqueue(metaClass.getName(), id, FtsChangeType.INSERT);
                        count++;
                    }

                    // The end test uses the number loaded, not the number that passed the script.
                    // If 30 of 100 loaded pass, more rows may still wait, and testing ids.size()
                    // of 30 would remove the entity too early.
                    if (objectsSize[0] < ftsConfig.getReindexBatchSize()) {
                        reindexEntitiesQueue.remove();
                        ftsSender.emptyFakeQueue(metaClass.getName());
                    } else {
                        // While more batches follow, the fake records are persisted in the
                        // surrounding transaction; after the last batch, the entity's fake queue
                        // is emptied instead.
                        currentFakeQueueItems.forEach(q -> persistence.getEntityManager().persist(q));
                    }
                    log.debug("{} instances of {} was processed. {} of them was added to the FTS queue",
                            ids.size(), metaClass.getName(), count);
                }

                return count;
            });
        } finally {
            // The flag is cleared before unlocking, in a finally block, so an exception never
            // leaves the lock held.
            reindexing = false;
            reindexLock.unlock();

            authentication.end();
        }
    }

    @Override
    public int reindexEntity(String entityName) {
        return executedFromReindexMethodTl.with(true, () -> super.reindexEntity(entityName));
    }

    @Override
    protected boolean runSearchableIf(Entity entity, EntityDescr descr) {
        return TsPersistenceHelper.withoutFetchGroups(entity, () -> {
            Boolean executedWhileReindexing = executedFromReindexMethodTl.get();
            if (executedWhileReindexing && ((ThesisEntityDescr) descr).isDisableSearchableIfScriptOnReindex()) {
                return true;
            }

            return super.runSearchableIf(entity, descr);
        });
    }

    @Override
    public List<Entity> getSearchableEntities(Entity entity) {
        return TsPersistenceHelper.withoutFetchGroups(entity, () -> {
            List<Entity> searchableEntities = super.getSearchableEntities(entity);
            if (!searchableEntities.contains(entity) && isEntityRestored(entity)) {
                searchableEntities.add(entity);
            }
            return searchableEntities;
        });
    }

    /**
     * An entity counts as restored when deleteTs is its only dirty field. Undeleting alone gives
     * the set {deleteTs} and counts; undeleting plus any other change gives two fields and does
     * not.
     */
    protected boolean isEntityRestored(Entity entity) {
        Set<String> dirtyFields = persistence.getTools().getDirtyFields(entity);
        return dirtyFields.size() == 1 && dirtyFields.contains("deleteTs");
    }

    @Override
    public FtsHitInfo getHitInfo(String searchTerm, Integer docId) {
        IndexSearcher indexSearcher = searcher.getSearcher();
        try {
            Pair<String, String> hit = highlight(searchTerm, indexSearcher.getIndexReader(), docId);
            return hit == null ? null : new FtsHitInfo(hit);
        } finally {
            indexSearcherProvider.releaseIndexSearcher(indexSearcher);
        }
    }

    @Override
    public FtsResultHitInfo getResultHitInfo(String searchTerm, UUID id) {
        List<HitInfo> hits = new ArrayList<>();
        IndexSearcher indexSearcher = searcher.getSearcher();
        try {
            TermQuery query = new TermQuery(new Term(LuceneIndexerBean.FLD_ID, id.toString()));
            for (ScoreDoc scoreDoc : indexSearcher.search(query, HIT_DOCS_MAX).scoreDocs) {
                Pair<String, String> hit = highlight(searchTerm, indexSearcher.getIndexReader(), scoreDoc.doc);
                if (hit != null) {
                    hits.add(new HitInfo(hit.getFirst(), hit.getSecond()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            indexSearcherProvider.releaseIndexSearcher(indexSearcher);
        }
        return new FtsResultHitInfo(id, hits);
    }

    protected static final int HIT_DOCS_MAX = 100;
    protected static final int FRAGMENT_SIZE = 100;

    /**
     * The best highlighted fragment of the search term in the all-field of the document, with the
     * field it lies in.
     */
    protected Pair<String, String> highlight(String searchTerm, IndexReader reader, int docId) {
        FragListBuilder fragListBuilder = new SimpleFragListBuilder();
        ThesisFastVectorHighlighter highlighter = new ThesisFastVectorHighlighter(true, true, fragListBuilder,
                new ThesisFragmentsBuilder(LuceneIndexerBean.FLD_ALL));
        try {
            // The field query is built from the same all-field query that lightSearch combines
            // with the entity names, so the highlighted terms are the ones the search matched.
            FieldQuery fieldQuery = highlighter.getFieldQuery(searcher.createQueryForAllFieldSearch(searchTerm), reader);
            // hands the field offsets of the document to the fragments builder before it builds the fragment
            highlighter.getFieldFragList(fragListBuilder, fieldQuery, reader, docId, LuceneIndexerBean.FLD_ALL, FRAGMENT_SIZE);
            return highlighter.getThesisBestFragment(fieldQuery, reader, docId, LuceneIndexerBean.FLD_ALL, FRAGMENT_SIZE);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
