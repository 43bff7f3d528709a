/*
 * Builds a small Spring context with only the metadata, indexing and search beans. It points them
 * at a fresh temporary index directory and a test indexing config through two overridden
 * AppContext properties. Entities never touch a database: index() puts them into an in-memory map
 * and has the Lucene indexer write them, while a proxy Persistence answers the entity manager's
 * find from that map. The tests then search through ThesisLuceneSearcher and ThesisFtsManager. The
 * context, the map and the index are shared by all tests of the class; the context is closed and
 * the properties restored after them.
 */
package com.telsaria.thesis.core.fts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.ResourcesImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.fts.core.sys.DirectoryProvider;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.fts.core.sys.IndexSearcherProvider;
import com.telsaria.fts.core.sys.IndexWriterProvider;
import com.telsaria.fts.core.sys.LuceneIndexer;
import com.telsaria.fts.core.sys.LuceneIndexerBean;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter.FilterConditionsParser;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.fts.index.ThesisFtsConfigLoader;
import com.telsaria.thesis.core.entity.filter.FtsResultHitInfo;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSourceImpl;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.MetadataLoader;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.fts.core.app.FtsSenderBean;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.lucene.index.IndexWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Documents are indexed from their described properties and found again by a word of their text through
 * the project's searcher, which keeps to the entity names asked for.
 */
class ThesisLuceneSearcherTest {

    /**
     * Built once in setUp for all tests and closed in tearDown.
     */
    private static AnnotationConfigApplicationContext context;
    /**
     * Entities by id, the only data find can return; index() fills it and nothing clears it, so
     * entities from earlier tests stay in it.
     */
    private static final Map<Object, Entity> database = new HashMap<>();
    /**
     * The core's values of the two properties, saved here so tearDown can put them back.
     */
    private static String indexDir;
    private static String indexingConfig;

    @BeforeAll
    static void setUp() throws Exception {
        // the core's own settings, put back after
        indexDir = AppContext.getProperty("fts.indexDir");
        indexingConfig = AppContext.getProperty("fts.indexingConfig");
        // A new temporary directory gives each run of the class an empty index, so documents from
        // earlier runs cannot match.
        AppContext.setProperty("fts.indexDir", Files.createTempDirectory("fts-index").toString());
        AppContext.setProperty("fts.indexingConfig", "classpath:com/telsaria/thesis/core/fts/fts-test.xml");
        context = new AnnotationConfigApplicationContext();
        context.register(MetadataImpl.class, MetadataTools.class, ExtendedEntities.class, ResourcesImpl.class,
                FilterConditionsParser.class, EntityDescrsManager.class, ThesisFtsConfigLoader.class,
                DirectoryProvider.class, IndexWriterProvider.class, IndexSearcherProvider.class,
                ThesisLuceneSearcher.class, LuceneIndexerBean.class,
                ConfigurationImpl.class, TimeSourceImpl.class, MetadataLoader.class, FtsSenderBean.class,
                ThesisFtsManager.class);
        // Persistence comes from the proxy built in persistence() instead of a database-backed
        // bean.
        context.registerBean(Persistence.class, ThesisLuceneSearcherTest::persistence);
        // not called by the hit info
        for (Class<?> unused : new Class[]{Authentication.class, Scripting.class, UserSessionSource.class,
                PersistenceSecurity.class}) {
            // Each remaining dependency gets a proxy that throws on any call except Object's, so a
            // test fails with the method's name if the searched code ever reaches it.
            context.registerBean(unused.getName(), (Class<Object>) unused, () -> unused(unused));
        }
        // refresh() creates the beans; only then is the context installed, so AppBeans lookups
        // resolve against it.
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterAll
    static void tearDown() {
        // The context is detached before the properties are restored and before it is closed.
        AppContext.setApplicationContext(null);
        AppContext.setProperty("fts.indexDir", indexDir);
        AppContext.setProperty("fts.indexingConfig", indexingConfig);
        context.close();
    }

    /** A persistence whose entity manager finds the instances of {@link #database}. */
    private static Persistence persistence() {
        // find is answered by the id alone (args[1]), whatever entity class is passed; any other
        // method throws with its name.
        EntityManager em = (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
                new Class[]{EntityManager.class}, (proxy, method, args) -> {
                    // Object's methods go to objectMethod so the proxy can still be compared,
                    // hashed and printed.
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method.getName(), args);
                    }
                    if (method.getName().equals("find")) {
                        return database.get(args[1]);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // Every getEntityManager call hands out the same entity manager proxy.
        return (Persistence) Proxy.newProxyInstance(Persistence.class.getClassLoader(),
                new Class[]{Persistence.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method.getName(), args);
                    }
                    if (method.getName().equals("getEntityManager")) {
                        return em;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    private static Object unused(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method.getName(), args);
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * Only equals, hashCode and toString reach the handler: equals is true for the same proxy
     * only, hashCode is the identity hash, and toString returns "persistence" for every proxy,
     * including those standing for other types.
     */
    private static Object objectMethod(Object proxy, String name, Object[] args) {
        return name.equals("equals") ? proxy == args[0]
                : name.equals("hashCode") ? System.identityHashCode(proxy) : "persistence";
    }

    private static void index(Entity entity, FtsChangeType changeType) throws Exception {
        // Stored before indexing so the indexer's find by id returns this instance; on DELETE the
        // entity stays in the map.
        database.put(entity.getId(), entity);
        LuceneIndexer indexer = AppBeans.get(LuceneIndexer.class);
        // One writer per call; closing it in try-with-resources commits the change, so the
        // searches that follow see it.
        try (IndexWriter writer = AppBeans.get(IndexWriterProvider.class).getIndexWriter()) {
            // The indexer gets the entity's meta-class name, its id and the kind of change.
            indexer.indexEntity(entity.getMetaClass().getName(), entity.getId(), changeType, writer);
        }
    }

    @Test
    void documentIsFoundByAWordOfItsTextAndOnlyUnderItsOwnEntity() throws Exception {
        Doc doc = new Doc();
        doc.setNumber("IN-4711");
        doc.setComment("Contract for the delivery of turbines to the northern plant");
        index(doc, FtsChangeType.INSERT);
        Task task = new Task();
        task.setDescription("Check the turbines before delivery");
        index(task, FtsChangeType.INSERT);

        ThesisLuceneSearcher searcher = AppBeans.get(ThesisLuceneSearcher.class);
        String docEntity = doc.getMetaClass().getName();

        // "Turbines" matches the lower-case word in the comment, and restricting to the Doc entity
        // name leaves out the task that holds the same word; at most 10 results are asked for.
        Map<UUID, Integer> found = searcher.searchAllFieldLight("Turbines", Set.of(docEntity), 10);
        assertEquals(Set.of(doc.getId()), found.keySet());

        // Two words that both occur in the comment still find the document, while "southern",
        // which occurs nowhere, finds nothing.
        assertEquals(Set.of(doc.getId()),
                searcher.searchAllFieldLight("northern plant", Set.of(docEntity), 10).keySet());
        assertTrue(searcher.searchAllFieldLight("southern", Set.of(docEntity), 10).isEmpty());
        // Asking for the task's entity name returns only the task, although documents in the index
        // contain the same word.
        assertEquals(Set.of(task.getId()),
                searcher.searchAllFieldLight("turbines", Set.of(task.getMetaClass().getName()), 10).keySet());
    }

    @Test
    void theHitInfoNamesThePropertyTheWordWasFoundIn() throws Exception {
        Doc doc = new Doc();
        doc.setNumber("OUT-0815");
        doc.setComment("Letter about the lighthouse repairs");
        index(doc, FtsChangeType.INSERT);

        // Takes the search text and the entity id, and reports in which properties the word
        // occurs.
        FtsResultHitInfo info = AppBeans.get(ThesisFtsManager.class).getResultHitInfo("lighthouse", doc.getId());

        assertEquals(1, info.getHits().size());
        HitInfo hit = info.getHits().get(0);
        // The field name is the meta-class name plus the property, e.g. "<entity>.comment"; the
        // number does not contain the word, so the single hit excludes it.
        assertEquals(doc.getMetaClass().getName() + ".comment", hit.getFieldName());
        // The highlighted text must come from the comment alone; if the check fails, the text
        // itself is the failure message.
        assertTrue(hit.getHighlightedText().contains("lighthouse") && !hit.getHighlightedText().contains("OUT-0815"), hit.getHighlightedText());
    }

    @Test
    void changedTextReplacesTheOldAndDeletedDocumentsAreNotFound() throws Exception {
        Doc doc = new Doc();
        doc.setComment("Invoice for cranes");
        index(doc, FtsChangeType.INSERT);
        ThesisLuceneSearcher searcher = AppBeans.get(ThesisLuceneSearcher.class);
        Set<String> names = Set.of(doc.getMetaClass().getName());
        assertEquals(Set.of(doc.getId()), searcher.searchAllFieldLight("cranes", names, 10).keySet());

        // UPDATE re-indexes the same id, so the old word no longer matches and the new one does.
        doc.setComment("Invoice for excavators");
        index(doc, FtsChangeType.UPDATE);
        assertTrue(searcher.searchAllFieldLight("cranes", names, 10).isEmpty());
        assertEquals(Set.of(doc.getId()), searcher.searchAllFieldLight("excavators", names, 10).keySet());

        // DELETE removes the document from the index, although the map still holds it.
        index(doc, FtsChangeType.DELETE);
        assertTrue(searcher.searchAllFieldLight("excavators", names, 10).isEmpty());
    }
}
