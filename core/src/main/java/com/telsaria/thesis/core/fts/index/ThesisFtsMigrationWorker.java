/*
 * Rewrites every document in the Lucene full-text index into the layout the thesis search reads.
 * createTaskForFtsMigration registers a scheduled task that calls migrationForAllEntities. Each
 * pass runs under the thesis FTS manager's write lock. It loads each indexed entity with soft
 * deletion off and rebuilds the text fields. It adds binary doc values for the entity name and id,
 * then records parent links: either packed parent ids plus parent class names, or only the class
 * names a parent could have. After a pass that finishes without error, every matching scheduled
 * task is deactivated.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.fts.core.sys.EntityDescrsManager;
import com.telsaria.fts.core.sys.IndexWriterProvider;
import com.telsaria.fts.global.FtsConfig;
import com.telsaria.thesis.core.fts.ThesisFtsManagerAPI;
import com.telsaria.thesis.core.fts.ThesisLuceneSearcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.BinaryDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;
import org.springframework.stereotype.Component;

@Component(ThesisFtsMigrationWorker.NAME)
public class ThesisFtsMigrationWorker {

    public static final String NAME = "thesis_FtsMigrationWorker";

    @Inject
    protected Persistence persistence;
    @Inject
    protected ExtendedEntities extendedEntities;
    @Inject
    protected ThesisFtsManagerAPI thesisFtsManagerAPI;
    @Inject
    protected FtsConfig ftsConfig;
    /**
     * Supplies the traverse properties, keyed by meta class name, that decide which parents each
     * entity links to.
     */
    @Inject
    protected ThesisFtsConfigLoader loader;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Configuration configuration;
    @Inject
    protected EntityDescrsManager entityDescrsManager;
    @Inject
    protected IndexWriterProvider indexWriterProvider;

    private Log log = LogFactory.getLog(getClass());

    /**
     * Invoke this method to create scheduled task for fts migration
     */
    public void createTaskForFtsMigration() {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ScheduledTask task = metadata.create(ScheduledTask.class);
            task.setDescription("Migration fts index for thesis");
            task.setDefinedBy(ScheduledTaskDefinedBy.BEAN);
            task.setBeanName(NAME);
            // The method name must stay equal to migrationForAllEntities, because
            // deactivateMigrationTasks finds the tasks by this bean name and this method name.
            task.setMethodName("migrationForAllEntities");
            task.setPeriod(30);
            // The first run is set five seconds after the current timestamp, so it happens after
            // this transaction commits.
            task.setStartDate(DateUtils.addSeconds(timeSource.currentTimestamp(), 5));
            task.setSingleton(true);
            task.setActive(true);
            em.persist(task);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Runs in its own transaction after a finished migration pass. It sets every task bound to
     * this bean's migrationForAllEntities inactive, so the scheduler stops repeating the pass. If
     * no such task exists, it commits an empty transaction.
     */
    protected void deactivateMigrationTasks() {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            final List<ScheduledTask> scheduledTasks = em.createQuery("select st from sys$ScheduledTask st " +
                    "   where st.beanName = '" + NAME + "' " +
                    "   and st.methodName = 'migrationForAllEntities'", ScheduledTask.class).getResultList();
            for (ScheduledTask task : scheduledTasks) {
                task.setActive(false);
                em.merge(task);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    public void migrationForAllEntities() {
        // If another writer holds the lock, the pass is skipped and the next scheduled run tries
        // again.
        boolean locked = thesisFtsManagerAPI.tryStartWriting();
        if (!locked) {
            log.warn("Unable to process queue: writing at the moment");
            return;
        }

        Transaction tx = persistence.createTransaction();

        try {
            final FtsConfig config = configuration.getConfig(FtsConfig.class);
            // Try-with-resources closes the writer once every document is rewritten, before the
            // database transaction commits.
            try (IndexWriter writer = indexWriterProvider.getIndexWriter()) {
                final ThesisLuceneSearcher searcher = (ThesisLuceneSearcher) AppBeans.get("fts_LuceneSearcher");
                final IndexSearcher indexSearcher = searcher.getSearcher();
                // A match-all query with Integer.MAX_VALUE as the limit returns every document in
                // the index in one array, whatever its size.
                final TopDocs topDocs = indexSearcher.search(new MatchAllDocsQuery(), Integer.MAX_VALUE);
                final ScoreDoc[] scoreDocs = topDocs.scoreDocs;
                for (ScoreDoc scoreDoc : scoreDocs) {
                    Document doc = indexSearcher.doc(scoreDoc.doc);
                    final String className = doc.getField("entity").stringValue();
                    final String id = doc.getField("id").stringValue();
                    MetaClass effectiveClass = extendedEntities.getEffectiveMetaClass(extendedEntities.getEffectiveClass(className));
                    Map<String, Set<FtsMetaField>> traverseProperties = loader.getTraverseProperties();
                    log.info("Doc number - " + scoreDoc.doc + " is being migrated. Entity id: " + id + ", class name: " + className);
                    // When no traverse properties are configured for the class, an empty set is
                    // used. storeLinks then adds no parent fields, and storePossibleEntityLinks
                    // writes an empty parent name string.
                    Set<FtsMetaField> ftsMetaFields = traverseProperties.containsKey(effectiveClass.getName()) ? traverseProperties.get(effectiveClass.getName()) : new HashSet<>();
                    final EntityManager em = persistence.getEntityManager();
                    // Soft deletion is turned off so soft-deleted entities are still found and get
                    // the full migration. This must be reset for each document, because
                    // handleInverseField switches the same EntityManager back to soft deletion.
                    em.setSoftDeletion(false);
                    Entity entity = (Entity) em.find(extendedEntities.getEffectiveClass(className), UUID.fromString(id));
                    if (entity != null) {
                        migrateToThesisIndexes(doc, entity, ftsMetaFields);
                    } else { //сущность не найдена в базе данных
                        oldFieldMigration(doc);
                        addThesisEntityName(doc);
                        addThesisId(doc);
                    }
                    // updateDocuments deletes every document whose id term matches and adds the
                    // rewritten one, so each entity keeps a single index entry.
                    Term termDel = new Term("id", id);
                    writer.updateDocuments(termDel, Collections.singletonList(doc));
                }
            }

            // Tasks are deactivated only when the loop completed. An IOException escapes as a
            // RuntimeException before this point, so the tasks stay active and retry.
            tx.commit();
            deactivateMigrationTasks();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The write lock is released on every path after it was taken, including failures.
            thesisFtsManagerAPI.endWriting();
            tx.end();
        }
    }

    /**
     * Expects the document to hold stored "all" and "entity" fields. "all" is rebuilt as stored
     * text with term vectors, positions and offsets. "morphologyAll" becomes a non-stored copy of
     * the same text with the same term vector settings. The entity name is added as a binary doc
     * value.
     */
    public void oldFieldMigration(Document document) {
        FieldType allFieldType = new FieldType(TextField.TYPE_STORED);
        allFieldType.setStored(true);
        allFieldType.setStoreTermVectorOffsets(true);
        allFieldType.setStoreTermVectorPositions(true);
        allFieldType.setStoreTermVectors(true);

        FieldType morphologyFieldType = new FieldType(TextField.TYPE_NOT_STORED);
        morphologyFieldType.setStored(false);
        morphologyFieldType.setStoreTermVectorOffsets(true);
        morphologyFieldType.setStoreTermVectorPositions(true);
        morphologyFieldType.setStoreTermVectors(true);

        // The text is read before the old fields are removed, because the rebuilt fields take
        // their value from it.
        Field allTextField = new Field("all", document.getField("all").stringValue(), allFieldType);
        Field morphologyField = new Field("morphologyAll", allTextField.stringValue(), morphologyFieldType);
        BinaryDocValuesField thesisEntityField = new BinaryDocValuesField(ThesisFtsConstants.THESIS_ENTITY_NAME, new BytesRef(document.get("entity")));

        document.removeField("all");
        document.removeField("morphologyAll");
        document.add(allTextField);
        document.add(morphologyField);
        document.add(thesisEntityField);
    }

    protected void addThesisEntityName(Document document) {
        // oldFieldMigration has already added this doc value, and a Lucene document may hold only
        // one binary doc value per field name. Removing it first keeps the field single when both
        // methods run.
        document.removeField(ThesisFtsConstants.THESIS_ENTITY_NAME);
        final BinaryDocValuesField thesisEntityField = new BinaryDocValuesField(ThesisFtsConstants.THESIS_ENTITY_NAME, new BytesRef(document.get("entity")));
        document.add(thesisEntityField);
    }

    protected void addThesisId(Document document) {
        document.removeField(ThesisFtsConstants.THESIS_ID);
        // The stored string id is turned into the 16-byte binary form made by toByteArray.
        final BinaryDocValuesField thesisEntityField = new BinaryDocValuesField(ThesisFtsConstants.THESIS_ID, new BytesRef(toByteArray(UUID.fromString(document.get("id")))));
        document.add(thesisEntityField);
    }

    /**
     * Used for entities that still exist in the database. It rebuilds the text fields, then adds
     * the doc values and the parent link fields. The class's descriptor decides whether real
     * parent ids are stored.
     */
    public void migrateToThesisIndexes(Document document, Entity entity, Set<FtsMetaField> traverseProperties) {
        try {
            final Map<String, EntityDescr> entityDescrMap = entityDescrsManager.getDescrByNameMap();
            final boolean isNeedToStoreLinks = needToStoreLinks(entityDescrMap, entity.getMetaClass());
            oldFieldMigration(document);
            addNewField(document, entity, traverseProperties, isNeedToStoreLinks);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The entity name and id are always written. The flag only chooses between storing real parent
     * ids and storing only the possible parent class names.
     */
    protected void addNewField(Document document, Entity entity, Set<FtsMetaField> traverseProperties, boolean isNeedToStoreLinks) throws IOException {
        addThesisEntityName(document);
        addThesisId(document);
        if (isNeedToStoreLinks) {
            storeLinks(document, entity, traverseProperties);
        } else {
            storePossibleEntityLinks(document, entity, traverseProperties);
        }
    }

    /**
     * Collects the target meta class name of each traverse field, without loading any parent.
     * Fields pointing to classes A and B give "A B"; the order follows the HashSet.
     */
    protected void storePossibleEntityLinks(Document document, Entity entity, Set<FtsMetaField> traverseProperties) {
        Set<String> classes = new HashSet<>();
        for (FtsMetaField ftsMetaField : traverseProperties) {
            classes.add(ftsMetaField.getFieldMetaClass().getName());
        }
        final TextField parentNameField = new TextField(ThesisFtsConstants.PARENT_NAME, classesToString(classes), Field.Store.YES);
        document.removeField(ThesisFtsConstants.PARENT_NAME);
        document.add(parentNameField);
    }

    /**
     * Joins the names with single spaces and no trailing separator: {"A"} gives "A", and an empty
     * set gives "".
     */
    protected String classesToString(Set<String> classes) {
        StringBuilder parentClasses = new StringBuilder();
        for (String clazz : classes) {
            if (parentClasses.length() > 0) parentClasses.append(' ');
            parentClasses.append(clazz);
        }
        return parentClasses.toString();
    }

    /**
     * Writes the 16-byte ids of all reachable parents, one after another, into a single binary doc
     * value. The class names go into a stored text field.
     */
    protected void storeLinks(Document document, Entity entity, Set<FtsMetaField> traverseProperties) throws IOException {
        ByteArrayOutputStream idsStream = new ByteArrayOutputStream();
        Set<String> classes = new HashSet<>();
        for (FtsMetaField ftsMetaField : traverseProperties) {
            if (ftsMetaField instanceof FtsInverseMetaField) {
                handleInverseField(entity, (FtsInverseMetaField) ftsMetaField, idsStream, classes);
            } else {
                // Any traverse field that is not inverse must be an FtsSimpleMetaField for this
                // cast to succeed.
                handleSimpleField(entity, (FtsSimpleMetaField) ftsMetaField, idsStream, classes);
            }
        }
        // No parent was collected, so the method returns before removing any existing PARENT_NAME
        // or PARENT_ID fields.
        if (classes.size() == 0) return;

        final BinaryDocValuesField parentIdField = new BinaryDocValuesField(ThesisFtsConstants.PARENT_ID, new BytesRef(idsStream.toByteArray()));
        final TextField parentNameField = new TextField(ThesisFtsConstants.PARENT_NAME, classesToString(classes), Field.Store.YES);

        document.removeField(ThesisFtsConstants.PARENT_NAME);
        document.removeField(ThesisFtsConstants.PARENT_ID);

        document.add(parentIdField);
        document.add(parentNameField);
    }

    protected void handleSimpleField(Entity entity, FtsSimpleMetaField metaField, ByteArrayOutputStream idsStream, Set<String> parentClasses) throws IOException {
        String property = metaField.getPath();
        // The path value must be an Entity, or null when the entity has no parent there.
        final Entity parent = (Entity) entity.getValue(property);
        if (parent != null) {
           addNewFields(parent, idsStream, parentClasses);
        }
    }

    protected void handleInverseField(Entity entity, FtsInverseMetaField inverseMetaField, ByteArrayOutputStream idsStream, Set<String> parentClasses) throws IOException {
        final EntityManager entityManager = persistence.getEntityManager();
        // Soft deletion is turned on, so soft-deleted parents are left out of the inverse query.
        // The setting stays on the shared EntityManager until the next document's lookup turns it
        // off again.
        entityManager.setSoftDeletion(true);
        // The field's query must declare an "entity" parameter, which is bound to the child
        // entity.
        final List<Entity> parents = entityManager.createQuery(inverseMetaField.getQuery()).setParameter("entity", entity).getResultList();
        for (Entity parent : parents) {
            addNewFields(parent, idsStream, parentClasses);
        }
    }

    protected void addNewFields(Entity<UUID> parentEntity, ByteArrayOutputStream idsStream, Set<String> classes) throws IOException {
        // The size is checked before each 16-byte write, so the stream stops at exactly 30000
        // bytes, which is 1875 ids. Once it is full, the parent's id and its class name are both
        // left out.
        if (idsStream.size() < 30000) {
            idsStream.write(toByteArray(parentEntity.getId()));
            classes.add(parentEntity.getMetaClass().getName());
        } else {
            log.warn("Entity " + parentEntity.getMetaClass().getName() + " exceeded link index limit : " + parentEntity.getId());
        }
    }

    /**
     * Writes the most significant long and then the least significant one, big-endian, giving 16
     * bytes in all. This is the fixed width used to pack parent ids in storeLinks.
     */
    protected byte[] toByteArray(UUID uuid) {
        byte[] result = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(16);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeLong(uuid.getMostSignificantBits());
            dataStream.writeLong(uuid.getLeastSignificantBits());

            result = byteStream.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Returns true when the effective class's descriptor has storeLinks set. Otherwise it falls
     * back to the original class's descriptor, so an extended class without its own true flag
     * inherits the original's setting. Returns false when neither class is in the map. Every
     * descriptor found must be a ThesisEntityDescr.
     */
    protected boolean needToStoreLinks(Map<String, EntityDescr> map, MetaClass effectiveClass) {
        MetaClass original = extendedEntities.getOriginalMetaClass(effectiveClass);
        if (map.containsKey(effectiveClass.getName())) {
            if (((ThesisEntityDescr) map.get(effectiveClass.getName())).getStoreLinks()) {
                return true;
            }
        }
        if(original != null && map.containsKey(original.getName())){
            return ((ThesisEntityDescr) map.get(original.getName())).getStoreLinks();
        }
        return false;
    }
}
