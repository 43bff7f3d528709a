package com.telsaria.thesis.core.appintegration;

/**
 * Management interface exposed under NAME; the setters write the persisted AppIntegrationConfig
 * values and the three file operations return status strings.
 */
public interface AppIntegrationManagerMBean {

    String NAME = "ts_AppIntegrationManager";

    boolean isEnabled();
    void setEnabled(boolean value);

    String getIntegrationAppName();
    void setIntegrationAppName(String value);

    String getEmailOnError();
    void setEmailOnErrorEnabled(boolean value);
    boolean isEmailOnErrorEnabled();
    void setEmailOnError(String value);

    boolean isFileAppIntegrationEnabled();
    void setFileAppIntegrationEnabled(boolean value);

    String getExportFolder();
    void setExportFolder(String value);

    String getExportFileName();
    void setExportFileName(String value);

    String getExportResponseFileName();
    void setExportResponseFileName(String value);

    String getImportFolder();
    void setImportFolder(String value);

    String getInitImportFileName();
    void setInitImportFileName(String value);

    String getImportFileName();
    void setImportFileName(String value);

    String getImportResponseFileName();
    void setImportResponseFileName(String value);

    String getInitResponseImportFileName();
    void setInitResponseImportFileName(String value);

    /**
     * Returns a status or error message rather than throwing on processing failure.
     */
    String initImportChangesSetFromFile();

    String exportChangesSetToFile();

    /**
     * Returns the written response file content on success.
     */
    String importChangesSetFromFile();

    Integer getInitTaskTimeout();
    void setInitTaskTimeout(Integer timeout);

    String getFullNameParseRegex();
    void setFullNameParseRegex(String value);
}
