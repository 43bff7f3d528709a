/*
 * Declares application-scope settings for deployment directories and the entity statistics
 * configuration, each read through the Config interface by its property name.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;

@Source(type = SourceType.APP)
public interface DeploymentConfig extends Config {

    @Property("thesis.foldersDir")
    @Default("")
    String getAppFoldersDir();

    @Property("thesis.designsDir")
    @Default("")
    String getDesignsDir();

    @Property("thesis.reportsDir")
    @Default("")
    String getReportsDir();

    @Property("thesis.filterDescriptorsDir")
    @Default("")
    String getFilterDescriptorsDir();

    @Property("thesis.mobile.rest.settingsDir")
    String getMobileRestSettingsDir();

    @Property("thesis.entityStatisticsConfig")
    @Default("")
    String getEntityStatisticsConfig();
}
