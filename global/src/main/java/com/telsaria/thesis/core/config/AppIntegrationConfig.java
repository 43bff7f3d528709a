/*
 * Holds the settings for exchanging changes with an external application through XML files. Export
 * and import each have a folder plus a changes file and a response file, and import adds a
 * separate pair of file names for the initial load. Flags switch the whole integration, the
 * file-based path and error mail, and one flag decides how inserting an already existing entity is
 * treated. Most values here are plain strings, so a wrong folder or file name is only noticed by
 * the code that uses it.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInteger;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/**
 * DATABASE source means these values are read from and stored in the database rather than in
 * application property files.
 */
@Source(type = SourceType.DATABASE)

public interface AppIntegrationConfig extends Config {
    @Default("УС")
    @Property("thesis.appIntegration.integrationAppName")
    String getIntegrationAppName();
    void setIntegrationAppName(String value);

    @DefaultBoolean(false)
    @Property("thesis.appIntegration.enabled")
    Boolean getEnabled();
    void setEnabled(Boolean value);

    @Default("youraddress@test.com")
    @Property("thesis.appIntegration.emailOnError")
    String getEmailOnError();
    void setEmailOnError(String emailOnError);

    @DefaultBoolean(false)
    @Property("thesis.appIntegration.emailOnErrorEnabled")
    Boolean getEmailOnErrorEnabled();
    void setEmailOnErrorEnabled(Boolean emailOnErrorEnabled);

    /**
     * Default is a Windows path written with escaped backslashes; each doubled backslash in the
     * literal is a single backslash in the value.
     */
    @Default("C:\\tezis_app_integration\\df_exchange\\export")
    @Property("thesis.appIntegration.exportFolder")
    String getExportFolder();
    void setExportFolder(String exportFolder);

    @DefaultBoolean(true)
    @Property("thesis.appIntegration.fileAppIntegrationEnabled")
    Boolean getFileAppIntegrationEnabled();
    void setFileAppIntegrationEnabled(Boolean fileAppIntegrationEnabled);

    @DefaultString("exp_changes.xml")
    @Property("thesis.appIntegration.exportFileName")
    String getExportFileName();
    void setExportFileName(String exportFileName);

    @DefaultString("exp_response.xml")
    @Property("thesis.appIntegration.exportResponseFileName")
    String getExportResponseFileName();
    void setExportResponseFileName(String exportResponseFileName);

    @Default("C:\\tezis_app_integration\\es_exchange\\import")
    @Property("thesis.appIntegration.importFolder")
    String getImportFolder();
    void setImportFolder(String importFolder);

    @DefaultString("imp_changes_init.xml")
    @Property("thesis.appIntegration.initImportFileName")
    String getInitImportFileName();
    void setInitImportFileName(String initImportFileName);

    @DefaultString("imp_response_init.xml")
    @Property("thesis.appIntegration.initResponseImportFileName")
    String getInitResponseImportFileName();
    void setInitResponseImportFileName(String initResponseImportFileName);

    @DefaultString("imp_changes.xml")
    @Property("thesis.appIntegration.importFileName")
    String getImportFileName();
    void setImportFileName(String importFileName);

    @DefaultString("imp_response.xml")
    @Property("thesis.appIntegration.importResponseFileName")
    String getImportResponseFileName();
    void setImportResponseFileName(String importResponseFileName);

    /**
     * Integer default of 3600; the unit is not stated here, so check the consumer before changing
     * the number.
     */
    @DefaultInteger(3600)
    @Property("thesis.appIntegration.initTaskTimeout")
    Integer getInitTaskTimeout();
    void setInitTaskTimeout(Integer initTaskTimeout);

    /**
     * Defaults to true, unlike the other switches here apart from the file integration flag.
     */
    @DefaultBoolean(true)
    @Property("thesis.appIntegration.throwExceptionOnInsertExistingEntity")
    Boolean getThrowExceptionOnInsertExistingEntity();
    void setThrowExceptionOnInsertExistingEntity(Boolean throwExceptionOnInsertExistingEntity);

    /**
     * Three named groups split a full name on whitespace; the first .+ is greedy, so "A B C D"
     * gives lastName "A B", firstName "C" and middleName "D", while a name with fewer than three
     * whitespace-separated parts does not match at all.
     */
    @DefaultString("(?<lastName>.+)\\s+(?<firstName>.+)\\s+(?<middleName>.+)")
    String getFullNameParseRegex();
    void setFullNameParseRegex(String value);
}
