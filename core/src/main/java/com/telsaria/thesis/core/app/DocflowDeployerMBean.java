/*
 * Management operations that deploy workflow processes, reports, folders, filters, import settings
 * and scheduled tasks, and that initialise, migrate or reset application data. Every operation
 * returns a String except the two that execute Groovy init scripts before and after processes,
 * which return nothing.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.app.Authenticated;

public interface DocflowDeployerMBean {

    String deployReports();

    String deployEndorsementProcess();

    String deployProtocolEndorsementProcess();

    String deployAgendaEndorsementProcess();

    String deployRegistrationProcess();

    String deployResoltionProcess();

    String deployAcquaintanceProcess();

    String deployDocumentPreparationProcess();

    String initLogging();

    String deleteAppFolders();

    String createSysFilters();

    String initDefault(String withReports);

    String generateSamples(String doNotClearData, boolean containsDemoUsers, String doNotCreateEntities);

    String loadDesigns();

    String migrateToLastProcessVersion(String code);

    String reassignAssignment(String fromUser, String toUser, String cardId, String comment);

    String deployAppFolders();

    String deployStandardImport();

    String deployDocSearchFolders();

    String initScheduledTasks();

    String resetScheduledTasks();

    String initDefaultDocTypeReport();

    String updateEntitiesToLocale(String locale);

    @Authenticated
    String reinitJodPreviewIntegration();

    String deployEntityStatistics();

    void executeBeforeProcessGroovyInitScripts();

    void executeAfterProcessGroovyInitScripts();
}
