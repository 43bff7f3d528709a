package com.telsaria.thesis.core.appintegration;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.thesis.core.app.AppIntegrationService;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.compress.utils.Lists;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

/**
 * Service facade that wraps worker calls in transactions and resolves entities by their original,
 * non-extended metaclass name.
 */
@Service("ts_AppIntegrationService")
public class AppIntegrationServiceBean implements AppIntegrationService {

    protected AppIntegrationConfig config;

    @Inject
    protected Persistence persistence;

    @Inject
    protected ExtendedEntities extendedEntities;

    @Inject
    protected AppIntegrationWorker appIntegrationWorker;

    @Inject
    protected AppIntegrationManagerMBean appIntegrationManagerMBean;

    @Inject
    public void setConfigProvider(Configuration configuration) {
        this.config = configuration.getConfig(AppIntegrationConfig.class);
    }

    @Override
    public void enqueueToExport(Entity entity, ChangeType changeType, boolean forceExport){
        // Enqueueing commits in its own transaction, so the export queue entry is stored even if
        // the caller's work later rolls back.
        Transaction tx = persistence.createTransaction();
        try {
            appIntegrationWorker.enqueueToExport(entity, changeType, Lists.newArrayList(), forceExport);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public String getExportState(Entity entity){
        Transaction tx = persistence.createTransaction();
        try {
            // Ordered newest first so the most recent log entry gives the current state; an empty
            // string is returned when none exists.
            AppIntegrationLog log = persistence.getEntityManager().createQuery("select e from df$AppIntegrationLog e " +
                    "   where e.deleteTs is null " +
                    "   and e.entityId = :entityId " +
                    "   and e.entityName = :entityName " +
                    "  order by e.createTs desc", AppIntegrationLog.class)
                    .setParameter("entityId", entity.getId())
                    .setParameter("entityName", getEntityName(entity.getMetaClass()))
                    .getFirstResult();
            tx.commit();
            return log == null ? "" : log.getIntegrationStateLoc();
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean isEntityTypeToExport(Entity entity){
        // An entity type is exported only when integration is enabled and an export processor is
        // registered for its original metaclass name.
        return appIntegrationWorker.getAppIntegrationEnabled() && appIntegrationWorker.getExportProcessorsInfo().get(getEntityName(entity.getMetaClass())) != null;
    }

    @Override
    public List<String> getImportEntityTypes() {
        if (!appIntegrationWorker.getAppIntegrationEnabled()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(appIntegrationWorker.getImportProcessorsInfo().keySet());
    }

    @Override
    public Element getExportChangesSet() {
        return appIntegrationWorker.getExportChangesSet();
    }

    @Override
    public Element processResponseToExportChangesSet(Element rootEl) {
        return appIntegrationWorker.processResponseToExportChangesSet(rootEl);
    }

    @Override
    public Element processInitImportChangesSet(Element xml) {
        return appIntegrationWorker.processInitImportChangesSet(xml);
    }

    @Override
    public Element processImportChangesSet(Element rootEl) {
        return appIntegrationWorker.processImportChangesSet(rootEl);
    }

    @Override
    public String initImportChangesSetFromFile() {
        return appIntegrationManagerMBean.initImportChangesSetFromFile();
    }

    protected String getEntityName(MetaClass entityMetaClass) {
        // Extended entities are mapped back to the original metaclass so processors registered
        // under the base name still match.
        MetaClass originalMetaClass = extendedEntities.getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass.getName() : entityMetaClass.getName();
    }
}
