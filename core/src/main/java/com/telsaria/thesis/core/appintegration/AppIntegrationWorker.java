package com.telsaria.thesis.core.appintegration;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLinkEntity;
import com.telsaria.thesis.core.entity.appintegration.AppIntegrationLog;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.dom4j.Element;

/**
 * Performs the actual export, import and log work that the manager and service delegate to.
 */
public interface AppIntegrationWorker {

    String NAME = "ts_AppIntegrationWorker";

    void enqueueToExport(Entity entity, ChangeType changeType, Collection<String> changedAttributes, boolean forceExport);
    Map<String, IntegrationProcessorInfo> getExportProcessorsInfo();
    Map<String, IntegrationProcessorInfo> getImportProcessorsInfo();
    Map<String, IntegrationProcessorInfo> getInitProcessorsInfo();
    Element processInitImportChangesSet(Element xml);
    Element getExportChangesSet();
    Element processResponseToExportChangesSet(Element rootEl);
    Element processImportChangesSet(Element rootEl);

    AppIntegrationLinkEntity createLinkEntity(Entity entity, String externalId);
    void removeLinkEntity(Entity entity);
    AppIntegrationLog createLog(Entity entity, ChangeType changeType, IntegrationState integrationState, String message);
    /**
     * Updates the state of the logs belonging to the changes set with the given id.
     */
    void updateLogs(String id, Date updateTs, IntegrationState integrationState);
    <T extends Entity> T loadEntityByExternalId(String externalId, Class<T> entityClass, boolean onlyByReceivedId);
    <T extends Entity> T loadEntityByExternalId(String externalId, Class<T> entityClass);
    String loadExternalIdByEntity(Entity entity);
    boolean getAppIntegrationEnabled();
    /**
     * errorWasAlreadySent lets the implementation suppress repeat notifications while an error
     * state persists.
     */
    void sendEmail(boolean errorWasAlreadySent, String text, boolean isImport);
    /**
     * Error flags track whether the last export or import failed and are cleared after a
     * successful run.
     */
    boolean isExportError();
    void setExportError(boolean exportError);
    boolean isImportError();
    void setImportError(boolean importError);
}
