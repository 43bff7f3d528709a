/*
 * Runs one data import: the parsed document map, the import type, an empty entity list and the
 * progress object are bound into a Groovy script, and any new entities the script leaves in that
 * list are saved afterwards. Each saved entity gets a tracking row carrying the import id, and
 * rollBack uses those rows to delete everything that import created. The ProgressInfo passed in is
 * shared state: the script, the save step and script loading all report into it, and
 * runGroovyScript returns that same instance.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.entity.ImportEntityInfo;
import com.telsaria.thesis.core.global.ProgressInfo;
import com.telsaria.thesis.core.sys.TransactionListener;
import com.telsaria.thesis.core.utils.PersistenceTools;
import com.telsaria.workflow.core.entity.Card;

import groovy.lang.Binding;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under ImportWorker.NAME, so callers look it up by that name.
 */
@Component(ImportWorker.NAME)
public class ImportWorkerBean implements ImportWorker {

    @Inject
    Persistence persistence;
    @Inject
    protected PersistenceTools persistenceTools;
    @Inject
    protected Messages messages;
    @Inject
    protected FileStorageAPI fss;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Metadata metadata;
    /**
     * Used only by rollBack, to pause cache updates during the bulk delete and refresh the caches
     * afterwards.
     */
    @Inject
    protected TransactionListener cacheUpdater;

    /**
     * The logger is keyed to the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * Only new non-null entities are saved, each with an ImportEntityInfo row so rollBack can find
     * them by import id.
     */
    protected void persistEntities(List<Entity> entities, ProgressInfo progressInfo) {
        // A null or empty list returns before any transaction is opened.
        if (CollectionUtils.isEmpty(entities))
            return;

        // All entities and their tracking rows share one transaction, so a failed persist or
        // commit saves none of them.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            for (Entity entity : entities) {
                if (entity != null && PersistenceHelper.isNew(entity)) {
                    em.persist(entity);
                    ImportEntityInfo entityInfo = metadata.create(ImportEntityInfo.class);
                    entityInfo.setImportId(progressInfo.getImportId());
                    // The id is cast to UUID; an entity with another id type throws here, which
                    // the catch below turns into a failed batch.
                    entityInfo.setEntityId((UUID) entity.getId());
                    entityInfo.setEntityName(entity.getMetaClass().getName());
                    em.persist(entityInfo);
                }
            }
            tx.commit();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            // Failures are reported through progressInfo rather than rethrown; an error already
            // set, for example by the script, is kept, and commitError only fills a blank one.
            if (StringUtils.isBlank(progressInfo.getError()))
                progressInfo.setError(getMessage("commitError"));
        } finally {
            // If commit was not reached, ending the transaction rolls it back.
            tx.end();
        }
    }

    /**
     * Resolves the key in the message pack of the runtime class's package.
     */
    protected String getMessage(String key) {
        return messages.getMessage(this.getClass(), key);
    }

    @Override
    public void rollBack(UUID importId) {
        // CardAcl rows are deleted and committed first, so removing the cards in the second pass
        // is not blocked by them.
        Transaction tx = persistence.getTransaction();
        try {
            // Cache updates are turned off during the bulk delete, then turned back on and the
            // caches refreshed in finally, even on failure.
            cacheUpdater.disableCacheUpdating(true);
            EntityManager em = persistence.getEntityManager();

            // With no tracking rows for this import, both loops are skipped and only the final
            // delete runs.
            @SuppressWarnings("unchecked")
            List<ImportEntityInfo> entityInfos =
                    em.createQuery("select e from ts$ImportEntityInfo e" +
                            "    where e.importId = ?1")
                            .setParameter(1, importId)
                            .getResultList();

            for (ImportEntityInfo entityInfo : entityInfos) {
                // getClassNN throws if a stored entity name no longer resolves to a meta class,
                // which aborts the whole rollback.
                Class<? extends Entity> javaClass = metadata.getClassNN(entityInfo.getEntityName()).getJavaClass();
                // A reference is enough here, since only the card id is needed for the ACL delete.
                Entity entity = em.getReference(javaClass, entityInfo.getEntityId());
                if (entity instanceof Card) {
                    em.createQuery("delete from ts$CardAcl a" +
                            "    where a.card.id = ?1")
                            .setParameter(1, entity.getId())
                            .executeUpdate();
                }
            }
            // commitRetaining commits the ACL deletes but keeps the transaction open; the entity
            // manager is fetched again before the second pass.
            tx.commitRetaining();

            em = persistence.getEntityManager();
            for (ImportEntityInfo entityInfo : entityInfos) {
                Class<? extends Entity> javaClass = metadata.getClassNN(entityInfo.getEntityName()).getJavaClass();
                Entity entity = em.getReference(javaClass, entityInfo.getEntityId());
                if (entity != null) {
                    // Hard delete, so imported rows are physically removed, not marked deleted.
                    em.setSoftDeletion(false);
                    em.remove(entity);
                }
            }

            // Tracking rows go last, in the same transaction, so a failed rollback leaves them for
            // a retry.
            em.createQuery("delete from ts$ImportEntityInfo e where e.importId = ?1")
                    .setParameter(1, importId)
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
            cacheUpdater.disableCacheUpdating(false);
            cacheUpdater.refreshCaches();
        }
    }

    /**
     * Script errors thrown while evaluating or running the script are not caught here, so nothing
     * is persisted in that case.
     */
    @Override
    public ProgressInfo runGroovyScript(ImportDataType type, Map<String, Object> docMap, ProgressInfo progressInfo) {
        FileDescriptor scriptFile = type.getScriptFile();
        List<Entity> entities = new ArrayList<>();

        // Переменные, доступные скрипту импорта
        Map<String, Object> bindingParams = new HashMap<>();
        // The script sees the parsed document map under the name parserList.
        bindingParams.put("parserList", docMap);
        bindingParams.put("ImportType", type);
        // The list is passed by reference, so entities the script adds are the ones persisted
        // below.
        bindingParams.put("entities", entities);
        bindingParams.put("progressInfo", progressInfo);

        Binding binding = new Binding(bindingParams);

        if (scriptFile != null) {
            // An empty stored script falls back to the built-in default script.
            byte[] bytes = new byte[0];
            try {
                bytes = fss.loadFile(scriptFile);
            } catch (FileStorageException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                // A load failure overwrites any earlier error and returns before the save step, so
                // nothing is persisted.
                progressInfo.setError(ExceptionUtils.getMessage(e));
                return progressInfo;
            }
            // A script file that loads as zero bytes is handled like a missing file.
            if (bytes.length > 0) {
                // Bytes are decoded as UTF-8.
                String scriptString = new String(bytes, StandardCharsets.UTF_8);
                scripting.evaluateGroovy(scriptString, binding);
            } else runDefaultScript(type, binding);
        } else runDefaultScript(type, binding);

        // Entities the script adds to the "entities" binding are saved after the script ends.
        persistEntities(entities, progressInfo);
        return progressInfo;
    }

    /**
     * The default scripts are classpath resources and receive the same binding as a stored script.
     */
    protected void runDefaultScript(ImportDataType type, Binding binding) {
        // Any meta class other than df$SimpleDoc uses the contract import script.
        if ("df$SimpleDoc".equals(type.getMetaClassName()))
            scripting.runGroovyScript("com/telsaria/thesis/core/importer/scripts/SimpleDocImportScript.groovy", binding);
        else
            scripting.runGroovyScript("com/telsaria/thesis/core/importer/scripts/ContractImportScript.groovy", binding);
    }
}
