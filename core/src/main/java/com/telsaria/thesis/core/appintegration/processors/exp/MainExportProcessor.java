/*
 * Turns pending integration log records into one changesSet XML element. The build method creates
 * a root with a fresh UUID and empty clients, accounts and contracts groups. Inside a single
 * transaction it then loads the matching logs and lets a per-entity export processor append
 * elements for each log. Finally it stamps every loaded log with the set id and the IN_PROGRESS
 * state before committing. Processors are looked up by the original entity name in the worker's
 * export processor map, and a new instance is loaded through Scripting for each log.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.appintegration.IntegrationProcessorInfo;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *
 * Compiles a set of Entity Changes from appIntegrationLog and entities in persistence.
 *
 */
public class MainExportProcessor {

    protected Scripting scripting = AppBeans.get(Scripting.NAME);
    protected Metadata metadata = AppBeans.get(Metadata.NAME);
    protected Persistence persistence = AppBeans.get(Persistence.NAME);
    protected TimeSource timeSource = AppBeans.get(TimeSource.NAME);
    protected AppIntegrationWorker appIntegrationWorker = AppBeans.get("ts_AppIntegrationWorker");
    protected Configuration configuration = AppBeans.get(Configuration.class);

    /**
     * The same UUID is written to the root id attribute and to every log's changesSetId, which
     * links the records to the document. tx.end runs in a finally block, so a failure before
     * commit leaves the state changes to the logs uncommitted.
     */
    public Element build() {
        UUID changesSetId = UuidProvider.createUuid();
        Element element = createElements(changesSetId);

        Transaction tx = persistence.createTransaction();
        try {
            List<AppIntegrationLog> logList = loadLogs();
            processLogs(element, logList);
            updateLogs(logList, changesSetId.toString());
            tx.commit();
        } finally {
            tx.end();
        }

        return element;
    }

    /**
     * The three group elements are created up front so that export processors can find their group
     * with rootEl.element(name) instead of creating it.
     */
    protected Element createElements(UUID changesSetId) {
        Element root = DocumentHelper.createElement("changesSet");
        root.addAttribute("id", changesSetId.toString());
        root.addElement("clients");
        root.addElement("accounts");
        root.addElement("contracts");
        return root;
    }

    /**
     * READY_TO_EXPORT logs are always selected. When file integration is disabled, logs left
     * IN_PROGRESS or ERROR_ON_EXPORT by an earlier set are selected again. Soft-deleted logs are
     * excluded. Ordering by entityName and then createTs keeps each entity type's changes together
     * and in creation order.
     */
    protected List<AppIntegrationLog> loadLogs() {
        AppIntegrationConfig config = configuration.getConfig(AppIntegrationConfig.class);
        List<Integer> integrationStates = new ArrayList<>();
        integrationStates.add(IntegrationState.READY_TO_EXPORT.getId());
        if (!config.getFileAppIntegrationEnabled()) {
            integrationStates.add(IntegrationState.IN_PROGRESS.getId());
            integrationStates.add(IntegrationState.ERROR_ON_EXPORT.getId());
        }
        return persistence.getEntityManager().createQuery(
                "select e from df$AppIntegrationLog e " +
                "   where e.deleteTs is null " +
                "   and e.integrationState in :integrationStates order by e.entityName, e.createTs",
                AppIntegrationLog.class)
                .setParameter("integrationStates", integrationStates)
                .getResultList();
    }

    protected void processLogs(Element rootElement, List<AppIntegrationLog> logList) {
        EntityManager em = persistence.getEntityManager();
        Map<String, IntegrationProcessorInfo> exportProcessorsInfo = appIntegrationWorker.getExportProcessorsInfo();
        for (AppIntegrationLog log : logList) {
            // Soft deletion is switched off only around find, so a soft-deleted entity is still
            // found and exported, for example for a delete change. It is switched back on before
            // any other query runs.
            em.setSoftDeletion(false);
            Entity entity = em.find(metadata.getExtendedEntities().getEffectiveClass(log.getEntityName()), log.getEntityId());
            em.setSoftDeletion(true);
            // A log whose entity no longer exists adds nothing to the XML, but it stays in logList
            // and is still marked IN_PROGRESS by updateLogs.
            if (entity == null) {
                continue;
            }
            // Processors are keyed by the original entity name, so an extended entity class uses
            // the processor registered for its base entity. An entity type with no registered
            // processor is skipped silently.
            IntegrationProcessorInfo processorInfo = exportProcessorsInfo.get(getEntityName(entity.getMetaClass()));
            if (processorInfo != null) {
                Class<?> exportProcessorClass = scripting.loadClass(processorInfo.getProcessorClass());
                if (exportProcessorClass == null) {
                    throw new AppIntegrationException("Unable to load Export Processor class" + processorInfo.getProcessorClass());
                }
                // A fresh processor instance is created for every log through its no-argument
                // constructor.
                try {
                    ((ExportProcessor) exportProcessorClass.newInstance()).build(rootElement, entity, log);
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new AppIntegrationException(e);
                }
            }
        }
    }

    /**
     * Every loaded log gets these updates, including the ones skipped in processLogs. The logs
     * were loaded inside the open transaction, so the changes are written when build commits.
     */
    protected void updateLogs(List<AppIntegrationLog> logList, String changesSetId) {
        for (AppIntegrationLog log : logList) {
            log.setChangesSetId(changesSetId);
            log.setIntegrationState(IntegrationState.IN_PROGRESS);
            log.setIntegrationStateDate(timeSource.currentTimestamp());
        }
    }

    protected String getEntityName(MetaClass entityMetaClass) {
        // getOriginalMetaClass yields null for a class that is not an extension, and in that case
        // the class's own name is used.
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass.getName() : entityMetaClass.getName();
    }

}
