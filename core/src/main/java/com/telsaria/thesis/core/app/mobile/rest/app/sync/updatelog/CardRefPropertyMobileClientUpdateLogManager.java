/*
 * Tracks which card types show reference properties to mobile clients. When a referenced entity
 * changes, it marks the cards that refer to it as updated in the mobile update log. Metadata cache
 * callbacks fill a multimap of reference paths worth watching, keyed by card entity name.
 * updateReferenceCardEntities matches a changed entity against that multimap and, after the
 * commit, stores a deduplicated update task. processUpdateTasks later runs on the master node
 * only; it turns each task into card ids through a built query and creates or touches one log row
 * per card. The multimap is shared state, and the public methods that read or change it are
 * synchronized.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManager;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.app.util.CardIdsReferencePropertyQueryBuilder;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.DataTypePropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.entity.mobile.MobileClientCardUpdateLogUpdateTask;
import com.telsaria.thesis.core.entity.mobile.MobileClientEntityUpdateLog;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.workflow.core.entity.Card;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component(CardRefPropertyMobileClientUpdateLogManager.NAME)
@DependsOn("thesis_cardMobileClientMetadataCache")
public class CardRefPropertyMobileClientUpdateLogManager
        implements CardRefPropertyMobileClientUpdateLogManagerAPI, CardMobileClientMetadataCache.CacheUpdateListener {

    public static final String NAME = "ts_cardRefPropertyMobileClientUpdateLogManager";

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected ClusterManager clusterManager;
    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;
    @Inject
    protected CardIdsReferencePropertyQueryBuilder cardReferencePropertyQueryBuilder;

    protected static final Log log = LogFactory.getLog(CardRefPropertyMobileClientUpdateLogManager.class);

    /**
     * Card entity name mapped to the reference properties that card type exposes. It is rebuilt
     * per entity by cardMobileClientMetadataUpdated and read by updateReferenceCardEntities.
     * ReferencePropertyInfo does not override equals, so HashMultimap keeps separate infos even
     * when they hold equal paths.
     */
    protected Multimap<String, ReferencePropertyInfo> notUnloadedReferencePropertiesStorage;

    public CardRefPropertyMobileClientUpdateLogManager() {
        notUnloadedReferencePropertiesStorage = HashMultimap.create();
    }

    @PostConstruct
    public void postConstruct() {
        // The cache calls back into this bean whenever a card type's mobile metadata changes or is
        // removed. @DependsOn makes sure the cache bean exists before this runs.
        cardMobileClientMetadataCache.registerListener(this);
    }

    /**
     * Synchronized with the metadata listener methods so the multimap is not replaced while it is
     * being iterated. One task is enqueued per matching (card type, path) pair, so a single change
     * can yield several tasks.
     */
    public synchronized void updateReferenceCardEntities(Entity entity, ChangeType changeType) {
        for (String cardEntityName : notUnloadedReferencePropertiesStorage.keySet()) {
            Collection<ReferencePropertyInfo> referencePropertyInfos = notUnloadedReferencePropertiesStorage.get(cardEntityName);
            for (ReferencePropertyInfo referencePropertyInfo : referencePropertyInfos) {
                MetaClass propertyMetaClass = referencePropertyInfo.getMetaClass();
                MetaClass entityMetaClass = entity.getMetaClass();
                // The entity's class must be the referenced class or a subclass of it. For
                // example, a change to a subclass of Company still matches a property typed
                // Company.
                if (propertyMetaClass.getJavaClass().isAssignableFrom(entityMetaClass.getJavaClass())
                        && isInstanceUpdatedForMobileClient(referencePropertyInfo, entity, changeType)) {
                    // The path is stored as dotted text, for example "contractor.company" for a
                    // two-step path from the card root.
                    enqueueMobileClientUpdateLogUpdateTask(cardEntityName,
                            Joiner.on(".").join(referencePropertyInfo.getMetaPropertyPath().getPath()), (UUID) entity.getId());
                }
            }
        }
    }

    /**
     * For INSERT and DELETE, only a collection-valued last property counts, since only collection
     * membership can change. For updates, the entity counts as changed when any dirty field is one
     * the client shows. Those are the related properties if any are configured; otherwise they are
     * the name-pattern properties of the referenced class. Example: with no related properties and
     * a name pattern built on "name", editing "name" returns true but editing only "code" returns
     * false.
     */
    protected boolean isInstanceUpdatedForMobileClient(ReferencePropertyInfo info, Entity entity, ChangeType changeType) {
        if (ChangeType.DELETE.equals(changeType) || ChangeType.INSERT.equals(changeType)) {
            return info.getMetaPropertyPath().getMetaProperty().getRange().getCardinality().isMany();
        }
        MetaClass propertyMetaClass = info.getMetaPropertyPath().getMetaProperty().getRange().asClass();
        Set<String> dirtyFields = AppBeans.get(Persistence.class).getTools().getDirtyFields(entity);
        List<String> propertiesToCheck = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(info.getRelatedProperties())) {
            for (CardProperty cardProperty : info.getRelatedProperties()) {
                propertiesToCheck.add(cardProperty.getProperty());
            }
        }
        if (CollectionUtils.isEmpty(propertiesToCheck)) {
            Collection<MetaProperty> namePatternProperties = metadata.getTools().getNamePatternProperties(propertyMetaClass, true);
            for (MetaProperty namePatternProperty : namePatternProperties) {
                propertiesToCheck.add(namePatternProperty.getName());
            }
        }
        return CollectionUtils.containsAny(dirtyFields, propertiesToCheck);
    }

    protected void enqueueMobileClientUpdateLogUpdateTask(String cardEntityName, String refEntityPropertyPath, UUID referenceEntityId) {
        // The work is deferred until the current transaction has committed. A rolled-back change
        // therefore leaves no task, and the task is written in a separate transaction rather than
        // the caller's.
        TransactionCallbacks.addAfterCommitCompleteCallback(() ->
                        doEnqueueMobileClientUpdateLogUpdateTask(cardEntityName, refEntityPropertyPath, referenceEntityId)
        );
    }

    private void doEnqueueMobileClientUpdateLogUpdateTask(String cardEntityName,
                                                          String refEntityPropertyPath,
                                                          UUID referenceEntityId) {
        persistence.createTransaction().execute((Transaction.Runnable) em -> {
            // Looks for an existing task with the same card type, path and referenced id. Repeated
            // edits to one entity before processing then leave a single task rather than many.
            MobileClientCardUpdateLogUpdateTask updateTask = em.createQuery("select t from ts$MobileClientCardUpdateLogUpdateTask t " +
                    "   where t.cardEntityName = :cardEntityName " +
                    "   and t.referenceEntityPropertyPath = :refPropertyPath " +
                    "   and t.referenceEntityId = :refId",
                    MobileClientCardUpdateLogUpdateTask.class)
                    .setParameter("cardEntityName", cardEntityName)
                    .setParameter("refPropertyPath", refEntityPropertyPath)
                    .setParameter("refId", referenceEntityId)
                    .getFirstResult();
            if (updateTask == null) {
                MobileClientCardUpdateLogUpdateTask updateLogUpdateTask = metadata.create(MobileClientCardUpdateLogUpdateTask.class);
                updateLogUpdateTask.setCardEntityName(cardEntityName);
                updateLogUpdateTask.setReferenceEntityPropertyPath(refEntityPropertyPath);
                updateLogUpdateTask.setReferenceEntityId(referenceEntityId);
                em.persist(updateLogUpdateTask);
            }
        });
    }

    @Override
    public void processUpdateTasks() {
        // Skipped while the application is still starting. It is also skipped on non-master
        // cluster nodes, so only one node works through the shared task table.
        if (!AppContext.isStarted()) {
            return;
        }
        if (!clusterManager.isMaster()) {
            return;
        }
        log.info("Processing mobile client update log update tasks");

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Tasks are handled oldest first by creation time.
            List<MobileClientCardUpdateLogUpdateTask> updateLogUpdateTasks = em.createQuery("select ut from ts$MobileClientCardUpdateLogUpdateTask ut " +
                    "order by ut.createTs", MobileClientCardUpdateLogUpdateTask.class).getResultList();

            if (CollectionUtils.isNotEmpty(updateLogUpdateTasks)) {
                log.info(updateLogUpdateTasks.size() + " tasks to execute");
                for (MobileClientCardUpdateLogUpdateTask updateLogUpdateTask : updateLogUpdateTasks) {
                    try {
                        // Each task runs in its own transaction in executeUpdateTask. The task row
                        // is removed only if that call succeeds, so a failed task stays for the
                        // next run. The removals are saved only by the commit below.
                        executeUpdateTask(updateLogUpdateTask);
                        em.remove(updateLogUpdateTask);
                    } catch (Exception e) {
                        log.error("Error executing update log update task " + updateLogUpdateTask, e);
                    }
                }
            } else {
                log.info("No tasks to execute");
            }

            tx.commit();
        } catch (Exception e) {
            log.error("Error while processing mobile client update log update tasks", e);
        } finally {
            tx.end();
        }
    }

    protected void executeUpdateTask(MobileClientCardUpdateLogUpdateTask updateTask) {
        persistence.createTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                // Soft deletion is switched off so the lookup also finds soft-deleted rows along
                // the reference path.
                em.setSoftDeletion(false);

                // The built query selects ids of cards of the task's type whose reference path
                // points at refEntityId.
                String queryString = cardReferencePropertyQueryBuilder.build(updateTask.getCardEntityName(), updateTask.getReferenceEntityPropertyPath());
                List<UUID> cardIds = em.createQuery(queryString, UUID.class)
                        .setParameter("refEntityId", updateTask.getReferenceEntityId()).getResultList();
                if (CollectionUtils.isNotEmpty(cardIds)) {
                    // Copied into a new list before it is split into batches.
                    cardIds = Lists.newArrayList(cardIds);

                    createOrUpdateMobileClientEntityUpdateLogs(cardIds);
                }
            }
        });
    }

    /**
     * Uses the entity manager of the enclosing transaction opened in executeUpdateTask. Ids are
     * processed in batches so each IN list stays under the DBMS parameter limit.
     */
    protected void createOrUpdateMobileClientEntityUpdateLogs(List<UUID> cardIds) {
        EntityManager em = persistence.getEntityManager();

        int cardDescendantsCount = metadata.getClassNN(Card.class).getDescendants().size();
        // One parameter is reserved per Card descendant, plus one more. Example: a limit of 1000
        // with 20 descendants gives a batch size of 979. Then 2000 ids need ceil(2000/979) = 3
        // batches: [0,979), [979,1958) and [1958,2000).
        int batchSize = ThesisDbmsHelper.getMaxQueryParameters() - cardDescendantsCount - 1;
        int iterations = (int) Math.ceil((double) cardIds.size() / batchSize);
        for (int i = 0; i < iterations; i++) {
            int startIdx = i * batchSize;
            int endIdx = Math.min(cardIds.size(), (i + 1) * batchSize);
            // The slice is copied because removeAll below would otherwise delete through the
            // subList view from cardIds itself, shifting later batches.
            List<UUID> cardIdsSublist = Lists.newArrayList(cardIds.subList(startIdx, endIdx));

            // Finds cards in this batch that have no update log row yet.
            List<Card> notExistingLogCards = em.createQuery("select c from wf$Card c " +
                    "   where c.id in :cardIds " +
                    "   and not exists(select l from ts$MobileClientEntityUpdateLog l " +
                    "       where l.entityId = c.id)", Card.class)
                    .setParameter("cardIds", cardIdsSublist)
                    .getResultList();

            List<UUID> notExistingLogCardIds = Lists.newArrayList();
            for (Card card : notExistingLogCards) {
                MobileClientEntityUpdateLog updateLog = createMobileClientEntityUpdateLog(card);
                em.persist(updateLog);
                notExistingLogCardIds.add(card.getId());
            }
            // After removal, only cards that already had a log remain. They get their timestamp
            // refreshed instead of a second row.
            cardIdsSublist.removeAll(notExistingLogCardIds);

            if (CollectionUtils.isNotEmpty(cardIdsSublist)) {
                // Bulk update with the database's current timestamp rather than timeSource, so the
                // two branches may take their times from different clocks.
                em.createQuery("update ts$MobileClientEntityUpdateLog l set l.updateTs = current_timestamp " +
                        "   where l.entityId in :cardIds ")
                        .setParameter("cardIds", cardIdsSublist)
                        .executeUpdate();
            }
        }
    }

    protected MobileClientEntityUpdateLog createMobileClientEntityUpdateLog(Entity entity) {
        MobileClientEntityUpdateLog mobileClientEntityUpdateLog = metadata.create(MobileClientEntityUpdateLog.class);

        mobileClientEntityUpdateLog.setUpdateTs(timeSource.currentTimestamp());
        mobileClientEntityUpdateLog.setEntityId((UUID) entity.getId());
        // The original class name is stored, so an extended card type is logged under the name of
        // the entity it extends. An empty name is written when no class is resolved.
        MetaClass metaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(entity.getMetaClass());
        mobileClientEntityUpdateLog.setEntityName(metaClass != null ? metaClass.getName() : "");

        return mobileClientEntityUpdateLog;
    }

    @Override
    public synchronized void cardMobileClientMetadataUpdated(String entityName, List<CardProperty> newProperties) {
        notUnloadedReferencePropertiesStorage.removeAll(entityName);

        MetaClass cardMetaClass = metadata.getClassNN(entityName);
        MetaClass cardEffectiveMetaClass = metadata.getExtendedEntities().getEffectiveMetaClass(cardMetaClass);

        for (CardProperty cardProperty : newProperties) {
            MetaPropertyPath propertyPath = cardEffectiveMetaClass.getPropertyPath(cardProperty.getProperty());
            if (propertyPath != null) {
                collectMetaClassesForProperty(entityName, propertyPath, cardProperty);
            }
        }
    }

    /**
     * Walks a card property and, recursively, its related properties. Each related property is
     * resolved on the referenced class and then prefixed with the parent path. Example:
     * "contractor" with related "company" yields the path "contractor.company" rooted at the card
     * class. The recursion depth equals the nesting of related properties in the metadata.
     */
    protected void collectMetaClassesForProperty(String entityName, MetaPropertyPath propertyPath, CardProperty cardProperty) {
        if (propertyPath != null) {
            MetaProperty property = propertyPath.getMetaProperty();

            // Properties carrying the model's MetaProperty annotation are skipped. Because of the
            // early return, their related properties are never visited either.
            if (isMetaProperty(property)) {
                return;
            }

            // Only class-typed references are registered, excluding User and Employee, and only
            // for properties whose declared type is a data type or an entity type.
            if (isReferencePropertyUpdateCheckNeeded(property, cardProperty)) {
                notUnloadedReferencePropertiesStorage.put(entityName, new ReferencePropertyInfo().setMetaClass(property.getRange().asClass())
                        .setRelatedProperties(cardProperty.getRelatedProperties())
                        .setMetaPropertyPath(propertyPath));
            }

            if (CollectionUtils.isNotEmpty(cardProperty.getRelatedProperties())) {
                for (CardProperty relatedProperty : cardProperty.getRelatedProperties()) {
                    MetaPropertyPath relatedPropertyMpp = property.getRange().asClass().getPropertyPath(relatedProperty.getProperty());
                    if (relatedPropertyMpp != null) {
                        MetaPropertyPath mergedMpp = mergeMetaPropertyPaths(propertyPath, relatedPropertyMpp);
                        collectMetaClassesForProperty(entityName, mergedMpp, relatedProperty);
                    }
                }
            }
        }
    }

    protected boolean isReferencePropertyUpdateCheckNeeded(MetaProperty property, CardProperty cardProperty) {
        return property.getRange().isClass() &&
                !isMetaClassUnloadedByDefault(property.getRange().asClass())
                && (cardProperty.getType() instanceof DataTypePropertyType || cardProperty.getType() instanceof EntityPropertyType);
    }

    protected boolean isMetaProperty(MetaProperty property) {
        return property.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class);
    }

    /**
     * User and Employee references are not tracked for changes.
     */
    protected boolean isMetaClassUnloadedByDefault(MetaClass metaClass) {
        // Names are compared on the original class, so extensions of these classes are excluded
        // too.
        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass);
        return Lists.newArrayList("sec$User", "df$Employee")
                .contains(originalMetaClass.getName());
    }

    /**
     * Concatenates the steps of both paths into one path rooted at the first path's class.
     */
    protected MetaPropertyPath mergeMetaPropertyPaths(MetaPropertyPath propertyPath, MetaPropertyPath relatedPropertyMpp) {
        List<MetaProperty> metaProperties = Lists.newArrayList();
        metaProperties.addAll(Arrays.asList(propertyPath.getMetaProperties()));
        metaProperties.addAll(Arrays.asList(relatedPropertyMpp.getMetaProperties()));

        MetaProperty[] metaPropertiesArray = new MetaProperty[metaProperties.size()];
        return new MetaPropertyPath(propertyPath.getMetaClass(), metaProperties.toArray(metaPropertiesArray));
    }

    @Override
    public synchronized void cardMobileClientMetadataRemoved(String entityName) {
        // Drops every watched reference of the card type, so its later changes no longer enqueue
        // tasks.
        notUnloadedReferencePropertiesStorage.removeAll(entityName);
    }

    /**
     * A watched reference: the referenced class (the range of the path's last property), the
     * related properties the client shows, and the full path from the card root.
     */
    protected static class ReferencePropertyInfo {
        protected MetaClass metaClass;
        protected List<CardProperty> relatedProperties;
        protected MetaPropertyPath metaPropertyPath;

        public MetaClass getMetaClass() {
            return metaClass;
        }

        public ReferencePropertyInfo setMetaClass(MetaClass metaClass) {
            this.metaClass = metaClass;
            return this;
        }

        public List<CardProperty> getRelatedProperties() {
            return relatedProperties;
        }

        public ReferencePropertyInfo setRelatedProperties(List<CardProperty> relatedProperties) {
            this.relatedProperties = relatedProperties;
            return this;
        }

        public MetaPropertyPath getMetaPropertyPath() {
            return metaPropertyPath;
        }

        public ReferencePropertyInfo setMetaPropertyPath(MetaPropertyPath metaPropertyPath) {
            this.metaPropertyPath = metaPropertyPath;
            return this;
        }
    }
}
