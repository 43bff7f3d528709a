/*
 * Links this application's entities with an external application: it records entity changes as
 * AppIntegrationLog rows for export, builds outgoing change sets and applies incoming ones through
 * processor classes loaded by name via Scripting. Processor class names come from a configuration
 * that is loaded lazily, at most once. It is keyed by entity name plus the special keys
 * "mainProcessor" and "responseProcessor". The transaction-completion event feeds enqueueToExport.
 * Imports fill AppIntegrationLinkEntity rows that map external ids to local entity ids, and a
 * per-thread cache covers the links created during the running import. The import and export error
 * flags are bean state shared by all callers, and they limit error emails to the first failure
 * after a success.
 */
package com.telsaria.thesis.core.appintegration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.app.EmailerConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.EmailInfoBuilder;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.appintegration.processors.exp.ExportProcessor;
import com.telsaria.thesis.core.appintegration.processors.exp.ExportResponseProcessor;
import com.telsaria.thesis.core.appintegration.processors.exp.MainExportProcessor;
import com.telsaria.thesis.core.appintegration.processors.imp.ImportProcessor;
import com.telsaria.thesis.core.appintegration.processors.imp.ImportResponseProcessor;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Currency;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLinkEntity;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;
import com.telsaria.thesis.core.sys.ThesisEntityLifecycleListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so one instance and its plain fields are shared by every
 * calling thread; the ThreadLocal fields carry the per-call state.
 */
@Component("ts_AppIntegrationWorker")
public class AppIntegrationWorkerBean implements AppIntegrationWorker {
    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected Metadata metadata;
    @Inject
    protected ExtendedEntities extendedEntities;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Persistence persistence;
    @Inject
    protected LicensingAPI licensingAPI;
    @Inject
    protected EmailerAPI emailer;
    @Inject
    protected Messages messages;
    @Inject
    protected Configuration configuration;
    @Inject
    protected TimeSource timeSource;

    /**
     * Set only while processImportChanges runs on this thread, and null on other threads and
     * outside imports. It holds link entities made by createLinkEntity, keyed by (externalId,
     * entity name), so loadEntityByExternalId can resolve links its query cannot see yet.
     */
    protected ThreadLocal<Cache<Pair<String, String>, AppIntegrationLinkEntity>> linkEntityCache = new ThreadLocal<>();

    protected AppIntegrationConfig config;
    protected DefaultEntityConfig defaultEntityConfig;

    /**
     * Processor descriptors keyed by entity name or a special key; each stays null until _loadCfg
     * loads it and stays null while integration is disabled.
     */
    protected Map<String, IntegrationProcessorInfo> initProcessorsInfo;
    protected Map<String, IntegrationProcessorInfo> exportProcessorsInfo;
    protected Map<String, IntegrationProcessorInfo> importProcessorsInfo;

    /**
     * Volatile so that, once another thread reads true in the double-checked lock, the three maps
     * assigned before it are visible too.
     */
    protected volatile boolean cfgLoaded = false;

    /**
     * Per-thread switch that makes enqueueToExport return at once; it starts as false on every
     * thread.
     */
    protected ThreadLocal<Boolean> disableEnqueueToExport = ThreadLocal.withInitial(() -> false);

    /**
     * Set after a failure and cleared after a success; sendEmail skips mailing while the matching
     * flag is already true, so a run of failures yields one email.
     */
    protected boolean exportError = false;
    protected boolean importError = false;

    /**
     * Runs at injection time, so config and defaultEntityConfig are ready before any other method
     * reads them.
     */
    @Inject
    public void setConfigProvider(Configuration configuration) {
        config = configuration.getConfig(AppIntegrationConfig.class);

        defaultEntityConfig = configuration.getConfig(DefaultEntityConfig.class);
    }

    /**
     * Loads the processor maps at most once per bean, using double-checked locking on cfgLoaded.
     * While integration is disabled it returns without loading, so the maps stay null and a later
     * call loads them once integration is on.
     */
    protected void _loadCfg() {
        if (!getAppIntegrationEnabled()) {
            return;
        }

        if (!cfgLoaded) {
            synchronized (this) {
                if (!cfgLoaded) {
                    ConfigLoader loader = new ConfigLoader();
                    // The loader result is keyed by section name; a missing section leaves the
                    // matching field null.
                    Map<String, Map<String, IntegrationProcessorInfo>> map = loader.loadConfiguration();
                    initProcessorsInfo = map.get("initProcessors");
                    exportProcessorsInfo = map.get("exportProcessors");
                    importProcessorsInfo = map.get("importProcessors");

                    cfgLoaded = true;
                }
            }
        }
    }

    /**
     * Each of these getters triggers the lazy load first and may return null while integration is
     * disabled.
     */
    @Override
    public Map<String, IntegrationProcessorInfo> getExportProcessorsInfo() {
        _loadCfg();

        return exportProcessorsInfo;
    }

    @Override
    public Map<String, IntegrationProcessorInfo> getImportProcessorsInfo() {
        _loadCfg();

        return importProcessorsInfo;
    }

    @Override
    public Map<String, IntegrationProcessorInfo> getInitProcessorsInfo() {
        _loadCfg();

        return initProcessorsInfo;
    }

    /**
     * Runs before a transaction completes and queues export logs for each updated entity while
     * that transaction is still in progress.
     */
    @EventListener
    public void beforeTransactionCompleted(ThesisEntityLifecycleListener.ThesisBeforeTransactionCompletedEvent event) {
        if (!getAppIntegrationEnabled()) {
            return;
        }

        Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> updatedEntities = event.getUpdatedEntities();
        for (ThesisEntityLifecycleListener.EntityWithDirtyFields updatedEntity : updatedEntities) {
            enqueueForExportInTransaction(updatedEntity);
        }
    }

    /**
     * Maps the dirty-field record to a change type: new is checked before deleted, and anything
     * else is an UPDATE; automatic calls pass forceExport as false.
     */
    protected void enqueueForExportInTransaction(ThesisEntityLifecycleListener.EntityWithDirtyFields entityWithDirtyFields) {
        Entity entity = entityWithDirtyFields.getEntity();
        Set<String> dirtyFields = entityWithDirtyFields.getDirtyFields();
        if (entityWithDirtyFields.isNew()) {
            enqueueToExport(entity, ChangeType.INSERT, dirtyFields, false);
        } else if (entityWithDirtyFields.isDeleted()) {
            enqueueToExport(entity, ChangeType.DELETE, dirtyFields, false);
        } else {
            enqueueToExport(entity, ChangeType.UPDATE, dirtyFields, false);
        }
    }

    /**
     * Persists at most one pending READY_TO_EXPORT log per entity and change kind, in the caller's
     * transaction. The configured export processor first decides whether the change is exportable
     * and queues its dependents. An UPDATE with no INSERT log ever written becomes an INSERT, and
     * a DELETE with no INSERT log is dropped.
     */
    @Override
    public void enqueueToExport(Entity integrationEntity, ChangeType changeType, Collection<String> dirtyFields, boolean forceExport) {
        if (disableEnqueueToExport.get())
            return;

        if (!getAppIntegrationEnabled()) {
            return;
        }

        // The original (non-extended) meta class name keys both the processor map and the log
        // rows, so an extended entity uses its base entity's processor.
        String metaClassName = getEntityName(integrationEntity.getMetaClass());
        IntegrationProcessorInfo processorInfo = getExportProcessorsInfo().get(metaClassName);
        if (processorInfo == null) {
            // No export processor is configured for this entity
            return;
        }

        // Soft deletion is off only for this find, so a soft-deleted entity is still loaded for a
        // DELETE change.
        EntityManager em = persistence.getEntityManager();
        em.setSoftDeletion(false);
        Entity entity = em.find(integrationEntity.getClass(), integrationEntity.getId());
        em.setSoftDeletion(true);

        // The entity may be null here; loadAppIntegrationLinkEntityByEntity returns null for it,
        // so nothing is removed.
        if (ChangeType.DELETE.equals(changeType)) {
            // Remove link entity
            removeLinkEntity(entity);
        }

        // A fresh processor instance is created on each call from the configured class name. Any
        // failure is mailed (only on the first of consecutive export failures), sets exportError
        // and is rethrown, which stops the enqueue.
        Class exportProcessor = scripting.loadClass(processorInfo.getProcessorClass());
        boolean result;
        try {
            ExportProcessor p = (ExportProcessor) exportProcessor.newInstance();
            result = p.isExportAvailable(entity, changeType, dirtyFields, forceExport);
            if (result) {
                p.enqueueDependentsToExport(entity, changeType);
            }
        } catch (Exception e) {
            sendEmail(exportError, ExceptionUtils.getStackTrace(e), false);
            exportError = true;
            throw new AppIntegrationException(e);
        }

        if (!result) {
            return;
        }

        // An UPDATE counts as already queued when a pending UPDATE or INSERT log exists, while
        // INSERT and DELETE only match their own kind. For example, UPDATE searches for the ids of
        // both UPDATE and INSERT.
        List<String> changeTypes = new ArrayList<>();
        if (changeType.equals(ChangeType.UPDATE)) {
            changeTypes.add(ChangeType.UPDATE.getId());
            changeTypes.add(ChangeType.INSERT.getId());
        } else {
            changeTypes.add(changeType.getId());
        }
        // Check the AppIntegrationLog
        Long c = (Long) em.createQuery("select count(1) from df$AppIntegrationLog e " +
                "   where e.entityName = :entityName " +
                "   and e.entityId = :entityId " +
                "   and e.integrationState = :integrationState " +
                "   and e.changeType in :changeTypes")
                .setParameter("entityName", metaClassName)
                .setParameter("entityId", integrationEntity.getId())
                .setParameter("integrationState", IntegrationState.READY_TO_EXPORT.getId())
                .setParameter("changeTypes", changeTypes)
                .getSingleResult();
        // A matching pending log in the database means no new row is written.
        if (c > 0) {
            return;
        }

        // Check for saved but not committed into DB
        for (Object managedEntity : em.getDelegate().unwrap(JpaEntityManager.class).unwrap(UnitOfWorkImpl.class).getCloneMapping().keySet()) {
            if (managedEntity instanceof AppIntegrationLog
                    && ((AppIntegrationLog) managedEntity).getEntityName().equals(metaClassName)
                    && ((AppIntegrationLog) managedEntity).getEntityId().equals(integrationEntity.getId())
                    && ((AppIntegrationLog) managedEntity).getIntegrationState().getId().equals(IntegrationState.READY_TO_EXPORT.getId())
                    && changeTypes.contains(((AppIntegrationLog) managedEntity).getChangeType().getId())
                    ) {
                return;
            }
        }

        // The INSERT check ignores state, so any INSERT log ever written counts. An UPDATE for an
        // entity with no INSERT log is written as INSERT, and a DELETE of such an entity is
        // skipped.
        ChangeType checkedChangeType = changeType;
        if (ChangeType.UPDATE.equals(changeType) || ChangeType.DELETE.equals(changeType)) {
            // Check if the INSERT log exists
            c = (Long) em.createQuery("select count(1) from df$AppIntegrationLog e " +
                    "   where e.entityName = :entityName " +
                    "   and e.entityId = :entityId " +
                    "   and e.changeType = :changeType")
                    .setParameter("entityName", metaClassName)
                    .setParameter("entityId", integrationEntity.getId())
                    .setParameter("changeType", ChangeType.INSERT.getId())
                    .getSingleResult();
            if (c.longValue() == 0l) {
                if (ChangeType.UPDATE.equals(changeType)) {
                    checkedChangeType = ChangeType.INSERT;
                } else {
                    // If not exists - not export
                    return;
                }
            }
        }

        // The log is only persisted here; it reaches the database when the caller's transaction
        // commits.
        AppIntegrationLog log = metadata.create(AppIntegrationLog.class);
        log.setChangeType(checkedChangeType);
        log.setEntityId((UUID) integrationEntity.getId());
        log.setEntityName(metaClassName);
        log.setIntegrationState(IntegrationState.READY_TO_EXPORT);
        log.setIntegrationStateDate(timeSource.currentTimestamp());

        em.persist(log);
    }

    /**
     * Runs the initial import with the init processors inside one transaction that commits only
     * when the response reports success. On any failure it returns a failure response instead of
     * throwing and mails the first error of a run.
     */
    @Override
    public Element processInitImportChangesSet(Element rootEl) {
        Transaction tx = persistence.createTransaction();
        Element result = null;
        try {
            try {
                if (!getAppIntegrationEnabled()) {
                    throw new Exception("Integration disabled");
                }

                // This flag is kept per thread. While init import runs, enqueueToExport is a no-op
                // on the importing thread, so imported data is not echoed back as export changes;
                // changes committed by other threads meanwhile are still enqueued.
                disableEnqueueToExport.set(true);

                EntityManager em = persistence.getEntityManager();
                // With the throw-on-existing option set, unsynchronized currencies are deleted and
                // flushed before the import, so the deletes reach the database before the import's
                // queries. Otherwise the deletion waits until after a successful import.
                if (config.getThrowExceptionOnInsertExistingEntity()) {
                    clearDataBeforeInit();
                    em.flush();
                }

                // Passing true makes processImportChanges use persistence.getTransaction() rather
                // than a new transaction, so its work belongs with tx here.
                result = processImportChanges(rootEl, getInitProcessorsInfo().values(), true);

                // Boolean.valueOf yields true only for the text "true", ignoring case. Any other
                // text leaves tx uncommitted, and tx.end() then discards the work.
                Boolean eResult = Boolean.valueOf(result.element("result").getText());
                if (eResult) {
                    if (!config.getThrowExceptionOnInsertExistingEntity()) {
                        clearDataBeforeInit();
                    }

                    tx.commit();
                }
            } catch (Exception ex) {
                log.error(ExceptionUtils.getStackTrace(ex));

                result = createImportResponseDocument(rootEl, false, ex, false);
                sendEmail(importError, ExceptionUtils.getStackTrace(ex), true);
                importError = true;
            }
        } finally {
            // Clearing the flag in finally keeps a reused thread from staying in no-export mode
            // after this call.
            disableEnqueueToExport.remove();
            tx.end();
        }

        return result;
    }

    /**
     * Deletes currencies that have no AppIntegrationLog row under the Currency entity name and
     * that no document, contractor account or organization account references. For example, with
     * unsynchronized ids A, B and C, where B is used by a document, only A and C are deleted.
     */
    protected void clearDataBeforeInit() {
        EntityManager em = persistence.getEntityManager();
        // Remove currencies that have no integration log entries
        List<UUID> notSynchronizedCurrencyIds = em.createQuery("select c.id from df$Currency c " +
                "   where not exists (select log from df$AppIntegrationLog log " +
                "       where log.entityName = :currencyEntityName " +
                "       and log.entityId = c.id)", UUID.class)
                .setParameter("currencyEntityName", getEntityName(metadata.getClass(Currency.class)))
                .getResultList();

        // Not synchronized currencies already referenced by documents or accounts are kept
        final Set<UUID> usedNotSynchronizedCurrencyIds = Sets.newHashSet();

        // Soft deletion is off for the reference checks, so soft-deleted documents and accounts
        // still protect the currencies they point to.
        em.setSoftDeletion(false);
        usedNotSynchronizedCurrencyIds.addAll(em.createQuery("select distinct d.currency.id from df$Doc d where d.currency.id in :ids", UUID.class)
                .setParameter("ids", notSynchronizedCurrencyIds)
                .getResultList());
        usedNotSynchronizedCurrencyIds.addAll(em.createQuery("select distinct a.currency.id from df$ContractorAccount a where a.currency.id in :ids", UUID.class)
                .setParameter("ids", notSynchronizedCurrencyIds)
                .getResultList());
        usedNotSynchronizedCurrencyIds.addAll(em.createQuery("select distinct a.currency.id from df$OrganizationAccount a where a.currency.id in :ids", UUID.class)
                .setParameter("ids", notSynchronizedCurrencyIds)
                .getResultList());
        em.setSoftDeletion(true);

        List<UUID> currencyIdsToDelete = Lists.newArrayList(notSynchronizedCurrencyIds);
        // Keeps only the ids that no reference query returned.
        CollectionUtils.filter(currencyIdsToDelete, new Predicate() {
            @Override
            public boolean evaluate(Object o) {
                UUID id = ((UUID) o);
                return !usedNotSynchronizedCurrencyIds.contains(id);
            }
        });

        // The bulk delete runs only when some id remains.
        if (!currencyIdsToDelete.isEmpty()) {
            em.createQuery("delete from df$Currency d where d.id in :ids")
                    .setParameter("ids", currencyIdsToDelete)
                    .executeUpdate();
        }
    }

    /**
     * Builds the outgoing change set with the processor registered under "mainProcessor". Success
     * clears exportError; failure mails once per failure run and rethrows as
     * AppIntegrationException.
     */
    @Override
    public Element getExportChangesSet() {
        IntegrationProcessorInfo processorInfo = getExportProcessorsInfo().get("mainProcessor");

        Class exportProcessor = scripting.loadClass(processorInfo.getProcessorClass());

        Element root;
        try {
            root = ((MainExportProcessor) exportProcessor.newInstance()).build();
        } catch (Exception e) {
            sendEmail(exportError, ExceptionUtils.getStackTrace(e), false);
            exportError = true;
            throw new AppIntegrationException(e);
        }

        exportError = false;

        return root;
    }

    /**
     * Hands the external side's answer to an export to processExportResponseXml.
     */
    @Override
    public Element processResponseToExportChangesSet(Element rootEl) {
        return processExportResponseXml(rootEl);
    }

    @Override
    public Element processImportChangesSet(Element rootEl) {
        // While integration is disabled there are no processors; processImportChanges answers with
        // a failure response.
        Map<String, IntegrationProcessorInfo> importProcessorsInfo = getImportProcessorsInfo();
        return processImportChanges(rootEl, importProcessorsInfo == null ? null : importProcessorsInfo.values(), false);
    }

    /**
     * Runs each processor that has a meta class, in collection order, against the same change-set
     * element, then flushes and builds a success response before committing. Any Throwable,
     * including one from the commit, becomes a failure response, so callers get a response rather
     * than an exception.
     */
    protected Element processImportChanges(Element rootEl, Collection<IntegrationProcessorInfo> infos, boolean isInitImport) {
        Element importResponseRootEl;
        try {
            if (!getAppIntegrationEnabled()) {
                throw new Exception("Integration disabled");
            }

            // Init import works inside the caller's transaction through getTransaction(); a
            // regular import starts its own.
            Transaction tx = isInitImport ? persistence.getTransaction() : persistence.createTransaction();
            try {
                // Starts a fresh cache for this thread, so createLinkEntity and
                // loadEntityByExternalId share only the links created during this import.
                linkEntityCache.remove();
                linkEntityCache.set(CacheBuilder.newBuilder()
                        .expireAfterAccess(60, TimeUnit.MINUTES) // entries expire 60 minutes after last access
                        .build());

                for (IntegrationProcessorInfo processorInfo : infos) {
                    if (processorInfo.getMetaClass() != null) {
                        Class importProcessor = scripting.loadClass(processorInfo.getProcessorClass());
                        try {
                            ((ImportProcessor) importProcessor.newInstance()).importEntities(processorInfo.getMetaClass().getJavaClass(), rootEl);
                        } catch (InstantiationException | IllegalAccessException e) {
                            throw new AppIntegrationException(e);
                        }
                    }
                }
                // Flushing before the response is built raises database errors here, inside the
                // try, so they turn into a failure response.
                persistence.getEntityManager().flush();
                importResponseRootEl = createImportResponseDocument(rootEl, true, null, isInitImport);
                tx.commit();
            } finally {
                // Removing the cache in finally returns the thread to having none, so
                // createLinkEntity outside an import does not cache.
                linkEntityCache.get().invalidateAll();
                linkEntityCache.remove();

                tx.end();
            }

            // Reached only when the import and commit did not throw; clearing the flag lets the
            // next failure send an email again.
            importError = false;
        } catch (Throwable e) {
            log.error(ExceptionUtils.getStackTrace(e));
            importResponseRootEl = createImportResponseDocument(rootEl, false, e, false);
            sendEmail(importError, ExceptionUtils.getStackTrace(e), true);
            importError = true;
        }

        return importResponseRootEl;
    }

    /**
     * Packs the change-set id, result flag, throwable and init flag into a map for the response
     * processor, and a null root gives an empty id. The configured "responseProcessor" class is
     * used when present, otherwise the base ImportResponseProcessor.
     */
    protected Element createImportResponseDocument(Element rootEl, boolean result, Throwable throwable, boolean isInitImport) {
        String changesSetId;
        if (rootEl == null)
            changesSetId = "";
        else
            changesSetId = rootEl.attribute("id").getValue();

        // Without a loaded configuration (integration disabled) the base response processor builds
        // the response, so a failure is still answered.
        Map<String, IntegrationProcessorInfo> importProcessorsInfo = getImportProcessorsInfo();
        IntegrationProcessorInfo processorInfo = importProcessorsInfo == null ? null : importProcessorsInfo.get("responseProcessor");
        Class importProcessorClass = processorInfo == null ? ImportResponseProcessor.class : scripting.loadClass(processorInfo.getProcessorClass());

        Element el;
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("changesSetId", changesSetId);
            map.put("result", result);
            map.put("exception", throwable);
            map.put("isInitImport", isInitImport);
            el = ((ImportResponseProcessor) importProcessorClass.newInstance()).build(map);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new AppIntegrationException(e);
        }

        return el;
    }

    /**
     * Passes the external side's answer to the export "responseProcessor". Success clears
     * exportError; any Throwable is mailed once per failure run and rethrown wrapped.
     */
    protected Element processExportResponseXml(Element rootEl) {
        IntegrationProcessorInfo processorInfo = getExportProcessorsInfo().get("responseProcessor");
        Class responseProcessor = scripting.loadClass(processorInfo.getProcessorClass());

        Element element;
        try {
            element = ((ExportResponseProcessor) responseProcessor.newInstance()).processResponse(rootEl);
        } catch (Throwable e) {
            sendEmail(exportError, ExceptionUtils.getStackTrace(e), false);
            exportError = true;
            throw new AppIntegrationException(e);
        }

        exportError = false;

        return element;
    }

    /**
     * Creates, but does not persist, a link from the entity (under its original entity name) to
     * externalId. During an import it is also cached, so lookups in the same import find it before
     * any query can.
     */
    @Override
    public AppIntegrationLinkEntity createLinkEntity(Entity entity, String externalId) {
        AppIntegrationLinkEntity linkEntity = metadata.create(AppIntegrationLinkEntity.class);
        linkEntity.setEntityId((UUID) entity.getId());
        linkEntity.setEntityName(getEntityName(entity.getMetaClass()));
        linkEntity.setExternalId(externalId);

        Cache<Pair<String, String>, AppIntegrationLinkEntity> cache = linkEntityCache.get();
        if (cache != null) {
            cache.put(new Pair<>(linkEntity.getExternalId(), linkEntity.getEntityName()), linkEntity);
        }

        return linkEntity;
    }

    /**
     * Deletes the first link found for the entity inside persistence.getTransaction(); a null
     * entity or a missing link removes nothing.
     */
    @Override
    public void removeLinkEntity(Entity entity) {
        Transaction tx = persistence.getTransaction();
        try {

            EntityManager em = persistence.getEntityManager();

            AppIntegrationLinkEntity integrationLinkEntity = loadAppIntegrationLinkEntityByEntity(entity);
            if (integrationLinkEntity != null) {
                em.remove(integrationLinkEntity);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Looks up one link by local id and original entity name; getFirstResult gives null when none
     * matches.
     */
    protected AppIntegrationLinkEntity loadAppIntegrationLinkEntityByEntity(Entity entity) {
        if (entity == null) {
            return null;
        }

        Transaction tx = persistence.getTransaction();
        try {
            AppIntegrationLinkEntity result = persistence.getEntityManager().createQuery("select a from df$AppIntegrationLinkEntity a " +
                    "   where a.entityId = :entityId " +
                    "   and a.entityName = :entityName", AppIntegrationLinkEntity.class)
                    .setParameter("entityId", entity.getId())
                    .setParameter("entityName", getEntityName(entity.getMetaClass()))
                    .getFirstResult();

            tx.commit();

            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Builds a log stamped with the current time and the change-set id, but leaves persisting to
     * the caller, unlike enqueueToExport.
     */
    @Override
    public AppIntegrationLog createLog(Entity entity, ChangeType changeType, IntegrationState integrationState, String changesSetId) {
        AppIntegrationLog log = metadata.create(AppIntegrationLog.class);
        log.setChangeType(changeType);
        log.setEntityId((UUID) entity.getId());
        log.setEntityName(getEntityName(entity.getMetaClass()));
        log.setIntegrationState(integrationState);
        log.setIntegrationStateDate(timeSource.currentTimestamp());
        log.setChangesSetId(changesSetId);
        return log;
    }

    /**
     * Moves each non-deleted IN_PROGRESS or ERROR_ON_EXPORT log of the change set to the given
     * state, in a new transaction. The state date is changesSetDate, or the current time when it
     * is null, and the managed entities are written on commit.
     */
    @Override
    public void updateLogs(String changesSetId, Date changesSetDate, IntegrationState integrationState) {
        Transaction tx = persistence.createTransaction();
        try {
            List<AppIntegrationLog> logList = persistence.getEntityManager().createQuery("select e from df$AppIntegrationLog e " +
                    "   where e.deleteTs is null " +
                    "   and e.integrationState in :integrationState " +
                    "   and e.changesSetId = :changesSetId " +
                    "   order by e.entityName, e.createTs", AppIntegrationLog.class)
                    .setParameter("integrationState", Arrays.asList(IntegrationState.IN_PROGRESS.getId(), IntegrationState.ERROR_ON_EXPORT.getId()))
                    .setParameter("changesSetId", changesSetId)
                    .getResultList();

            for (AppIntegrationLog log : logList) {
                log.setIntegrationState(integrationState);
                log.setIntegrationStateDate(changesSetDate == null ? timeSource.currentTimestamp() : changesSetDate);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Resolves an external id to its local entity. The newest persisted link for the original
     * entity name wins, and this thread's import cache is consulted only when no link is stored. A
     * blank id returns null even with throwExceptionIfNull set. An id with no link throws or
     * returns null depending on that flag.
     */
    @Override
    public <T extends Entity> T loadEntityByExternalId(String externalId, Class<T> entityClass, boolean throwExceptionIfNull) {
        if (StringUtils.trimToNull(externalId) == null) {
            return null;
        }
        Transaction tx = persistence.getTransaction();
        try {
            MetaClass metaClass = metadata.getClass(entityClass);
            // Maps an extended class to its original meta class, because links are stored under
            // the original name, as getEntityName produces when they are created.
            MetaClass originalMetaClass = extendedEntities.getOriginalMetaClass(metaClass);
            metaClass = originalMetaClass != null ? originalMetaClass : metaClass;

            EntityManager em = persistence.getEntityManager();

            UUID foundedEntityId = em.createQuery("select a.entityId from df$AppIntegrationLinkEntity a " +
                    "   where a.externalId = :externalId " +
                    "   and a.entityName = :entityName " +
                    "   order by a.createTs desc", UUID.class)
                    .setParameter("externalId", externalId)
                    .setParameter("entityName", metaClass.getName())
                    .getFirstResult();

            if (foundedEntityId == null && linkEntityCache.get() != null) {
                AppIntegrationLinkEntity linkEntity = linkEntityCache.get().getIfPresent(new Pair<>(externalId, metaClass.getName()));
                if (linkEntity != null) {
                    foundedEntityId = linkEntity.getEntityId();
                }
            }

            tx.commit();

            if (foundedEntityId != null) {
                return (T) em.find(metaClass.getJavaClass(), foundedEntityId);
            }

        } finally {
            tx.end();
        }

        if (throwExceptionIfNull)
            throw new AppIntegrationException(String.format("Could not found entity %s with id %s", entityClass, externalId));
        else
            return null;
    }

    /**
     * Form that throws when no link matches the external id.
     */
    @Override
    public <T extends Entity> T loadEntityByExternalId(String externalId, Class<T> entityClass) {
        return loadEntityByExternalId(externalId, entityClass, true);
    }

    /**
     * Returns the external id of the entity's first link, or null when the entity is null or has
     * no link.
     */
    @Override
    public String loadExternalIdByEntity(Entity entity) {
        Transaction tx = persistence.getTransaction();
        try {
            AppIntegrationLinkEntity integrationLinkEntity = loadAppIntegrationLinkEntityByEntity(entity);
            tx.commit();
            if (integrationLinkEntity == null) {
                return null;
            } else {
                return integrationLinkEntity.getExternalId();
            }
        } finally {
            tx.end();
        }
    }


    /**
     * Integration is on only when both the license and the configuration allow it; final keeps
     * subclasses from overriding this rule.
     */
    @Override
    public final boolean getAppIntegrationEnabled() {
        return licensingAPI.getAppIntegrationEnabled() && config.getEnabled();
    }

    /**
     * Mails the body only when error emails are enabled, the caller's flag shows no earlier
     * unreported failure, and a recipient is configured. The caption names the integrated
     * application and says whether import or export failed. EmailException is logged and
     * swallowed, so the caller goes on with its own error handling.
     */
    @Override
    public void sendEmail(boolean isIntegrationError, String body, boolean isImport) {
        if (config.getEmailOnErrorEnabled() && !isIntegrationError) {
            try {
                if (StringUtils.isNotEmpty(config.getEmailOnError())) {
                    EmailInfo emailInfo = EmailInfoBuilder.create()
                            .setAddresses(config.getEmailOnError())
                            .setCaption(messages.formatMessage(getClass(), "integrationError", config.getIntegrationAppName(), messages.getMessage(getClass(), isImport ? "import" : "export")))
                            .setBody(body)
                            .setFrom(configuration.getConfig(EmailerConfig.class).getFromAddress())
                            .build();
                    emailer.sendEmail(emailInfo);
                }
            } catch (EmailException ex) {
                log.error(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    /**
     * Accessors for the shared error flags, so other code can read or reset them.
     */
    @Override
    public boolean isExportError() {
        return exportError;
    }

    @Override
    public void setExportError(boolean exportError) {
        this.exportError = exportError;
    }

    @Override
    public boolean isImportError() {
        return importError;
    }

    @Override
    public void setImportError(boolean importError) {
        this.importError = importError;
    }

    /**
     * Returns the original meta class name when the class is an extension, so an entity and its
     * extensions share one name in logs and links.
     */
    protected String getEntityName(MetaClass entityMetaClass) {
        MetaClass originalMetaClass = extendedEntities.getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass.getName() : entityMetaClass.getName();
    }
}
