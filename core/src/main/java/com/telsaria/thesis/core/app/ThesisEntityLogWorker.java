/*
 * Loads the entity log items of an entity together with the items of related logged objects. After
 * application start, init reads the logged entity classes and builds the relations map. For each
 * logged class the map holds the associated logged classes and the property on them that points
 * back, plus the addressee class for document classes. load copies the entry for the entity's
 * class under the lock and gathers related object ids through those back-references. It then runs
 * one batched log query over all the ids, filtered as getQueryString chooses. invalidateCache
 * rebuilds the map under the same lock.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Collections2;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.Range;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.LoggedEntity;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.dbms.BatchQuerySupplier;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.persistence.OneToOne;
import javax.persistence.TemporalType;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.stereotype.Component;

/**
 * Back-end bean for gathering entity log items for the entity.
 * Entity log items of related logged objects are loaded together with the items
 * of the given object; for {@link Doc} objects the addressee items are included too.
 */
@Component("thesis_ThesisEntityLogWorker")
public class ThesisEntityLogWorker {

    /* {<LoggedEntity MetaClass>{<associated MetaClass>[MetaProperty.inverse]}} */
    protected Map<MetaClass, Map<MetaClass, String>> relations = new HashMap<>();

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    protected Log log = LogFactory.getLog(getClass());

    protected Logger perfLogger = Logger.getLogger(ThesisPerformanceLogger.class);

    /**
     * init is deferred until the application has started. Until then relations is empty, so every
     * load logs an error and returns an empty list.
     */
    @PostConstruct
    protected void postConstruct() {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                init();
            }

            @Override
            public void applicationStopped() {
            }
        });
    }

    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity) {
        Preconditions.checkNotNullArgument(entity);
        return load(entity, null, null, null);
    }

    /**
     * from and till are both required, because the time-range filter binds both parameters.
     */
    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull Date from,
                                                                  @Nonnull Date till) {
        Preconditions.checkNotNullArgument(entity);
        Preconditions.checkNotNullArgument(from);
        Preconditions.checkNotNullArgument(till);
        return load(entity, null, from, till);
    }

    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user) {
        Preconditions.checkNotNullArgument(entity);
        Preconditions.checkNotNullArgument(user);
        return load(entity, user, null, null);
    }

    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user,
                                                                  @Nonnull Date from, @Nonnull Date till) {
        Preconditions.checkNotNullArgument(entity);
        Preconditions.checkNotNullArgument(user);
        Preconditions.checkNotNullArgument(from);
        Preconditions.checkNotNullArgument(till);
        return load(entity, user, from, till);
    }

    /**
     * Clearing before init drops classes no longer logged; a load running at the same time waits
     * until the map is filled again.
     */
    public synchronized void invalidateCache() {
        relations.clear();
        init();
    }

    protected <T extends Entity<UUID>> List<EntityLogItem> load(@Nonnull T entity, @Nullable final User user,
                                                                @Nullable final Date from, @Nullable final Date till) {
        final Map<MetaClass, String> entityRelations;
        // The entry is copied while the lock is held. A concurrent invalidateCache, which clears
        // and refills the map, therefore cannot change it during the queries below.
        synchronized (this) {
            Map<MetaClass, String> current = relations.get(entity.getMetaClass());
            entityRelations = current != null ? new HashMap<>(current) : null;
        }
        // A class with no entry gives an empty list and an error log, not an exception. This
        // covers a class not marked as logged and a call made before init.
        if (entityRelations == null) {
            log.error(String.format("Logged entity for %s is not deployed", entity.getMetaClass()));
            return Collections.emptyList();
        }

        String tag = "EntityLog : Loading items for " + entity.getMetaClass();
        StopWatch stopWatch = new Log4JStopWatch(tag, perfLogger);
        stopWatch.start();
        final List<EntityLogItem> items = persistence.createTransaction().execute(em -> {
            // With soft deletion off, related objects already marked deleted still contribute
            // their ids.
            em.setSoftDeletion(false);
            final List<UUID> entityIds = new ArrayList<>();
            entityIds.add(entity.getId());
            // Each relation value names the property on the related class that refers back to this
            // entity, so the query collects the ids of related objects pointing at it. For a
            // document class the addressee entry yields e.docOfficeData.doc.id = ?1.
            for (final Map.Entry<MetaClass, String> entry : entityRelations.entrySet()) {
                entityIds.addAll(
                        em.createQuery(
                                String.format("select e.id from %s e where e.%s.id = ?1", entry.getKey().getName(),
                                        entry.getValue()), UUID.class)
                                .setParameter(1, entity.getId())
                                .getResultList());
            }

            // The ids are bound under the name entityIds, which matches :entityIds in the query
            // string. For each call the supplier builds a query with the edit view and binds only
            // the optional parameters that getQueryString put into the string.
            return ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(em, queryEm -> {
                BatchQuerySupplier.BatchQuery<EntityLogItem> query = queryEm.createQuery(getQueryString(user, from, till),
                        EntityLogItem.class).setViewName("edit");
                if (user != null) {
                    query.setParameter("userId", user);
                }
                if (from != null) {
                    query.setParameter("from", from, TemporalType.TIMESTAMP);
                }
                if (till != null) {
                    query.setParameter("till", till, TemporalType.TIMESTAMP);
                }
                return query;
            }, "entityIds", entityIds);
        });
        stopWatch.stop();
        return items;
    }

    /**
     * The filter follows the arguments. User and from give user plus time range, a user alone
     * gives a user filter, and both dates give a time range. Anything else gives no filter.
     * Results are newest first by event time. For example, loadItems(entity, user) produces ... in
     * :entityIds and el.user.id = :userId order by el.eventTs desc.
     */
    protected String getQueryString(final User user, final Date from, final Date till) {
        String queryPattern = "select el from sec$EntityLog el where el.entityRef.entityId in :entityIds %s order by el.eventTs desc";
        if (user != null && from != null) {
            return String.format(queryPattern, "and el.user.id = :userId and el.eventTs between :from and :till");
        } else if (user != null) {
            return String.format(queryPattern, "and el.user.id = :userId");
        } else if (from != null && till != null) {
            return String.format(queryPattern, "and el.eventTs between :from and :till");
        } else {
            return String.format(queryPattern, "");
        }
    }

    /**
     * Synchronized with load's copy and with invalidateCache, so readers never see a half-built
     * map. Indirect relations come second because they add to the per-class maps that
     * initDirectRelations creates.
     */
    protected synchronized void init() {
        Collection<MetaClass> loggedEntities = loadLoggedEntities();
        initDirectRelations(loggedEntities);
        initIndirectRelations(loggedEntities);
    }

    protected void initDirectRelations(Collection<MetaClass> loggedEntities) {
        for (MetaClass metaClass : loggedEntities) {
            // Every logged class gets an entry even when it has no relations. This lets load tell
            // an unlogged class (no entry) from one with nothing related (an empty map).
            relations.put(metaClass, new HashMap<>());
            for (MetaProperty metaProperty : metaClass.getProperties()) {
                if (metadata.getTools().isTransient(metaProperty)) {
                    continue;
                }
                if (!metaProperty.getRange().isClass()) {
                    continue;
                }
                MetaClass propertyMC = metaProperty.getRange().asClass();
                // only associations with other logged entities are taken, reflexive associations are skipped
                if (loggedEntities.contains(propertyMC) && !metaClass.equals(propertyMC)) {
                    // For one-to-one, the back-reference is the mappedBy of the field's OneToOne
                    // annotation. For a to-many property, it is the inverse property's name. Other
                    // cardinalities, and to-many properties without an inverse, add nothing.
                    Range.Cardinality cardinality = metaProperty.getRange().getCardinality();
                    if (cardinality == Range.Cardinality.ONE_TO_ONE) {
                        // Any failure in reading the field or its annotation is logged, and only
                        // this property is skipped; initialization goes on.
                        try {
                            String mappedBy = metaProperty.getDeclaringClass().getDeclaredField(metaProperty.getName())
                                    .getAnnotation(OneToOne.class).mappedBy();
                            relations.get(metaClass).put(propertyMC, mappedBy);
                        } catch (Exception e) {
                            log.error("Could not resolve mapped by value of " + metaProperty);
                            log.error(ExceptionUtils.getStackTrace(e));
                        }
                    } else if (cardinality.isMany() && metaProperty.getInverse() != null) {
                        relations.get(metaClass).put(propertyMC, metaProperty.getInverse().getName());
                    }
                }
            }
        }
    }

    protected void initIndirectRelations(Collection<MetaClass> loggedEntities) {
        for (Map.Entry<MetaClass, Map<MetaClass, String>> entry : relations.entrySet()) {
            // The check uses the Java class, so every logged subclass of Doc gets the addressee
            // relation whether or not the addressee class is itself logged.
            if (Doc.class.isAssignableFrom(entry.getKey().getJavaClass())) {
                entry.getValue().put(metadata.getClassNN("df$DocOfficeDataAddressee"), "docOfficeData.doc");
            }
        }
    }

    protected Collection<MetaClass> loadLoggedEntities() {
        return persistence.createTransaction().execute(em -> {
            // A class counts as logged when either its auto flag or its manual flag is set.
            String query = "select e from sec$LoggedEntity e where e.auto = true or e.manual = true";
            List<LoggedEntity> items = em.createQuery(query, LoggedEntity.class).getResultList();
            // Guava's transform returns a view, so names are resolved to MetaClass again each time
            // the collection is iterated, including inside every contains call made by
            // initDirectRelations.
            return Collections2.transform(items, input -> metadata.getClassNN(input.getName()));
        });
    }
}
