/*
 * Holds the settings for loading bank reference data from a remote address: the source URI, a
 * service switch, an automatic update switch with its time, and two values kept as state, the last
 * loaded version and a started flag. The first two keys use the df. prefix and the rest use
 * thesis., so the names must be kept exactly as written when the stored values are edited.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;

@Source(type = SourceType.DATABASE)
public interface BankLoaderConfig extends Config {

    @Default("https://www.cbr.ru/s/newbik")
    @Property("df.bankInfoUri")
    String getBankInfoUri();
    void setBankInfoUri(String value);


    /**
     * The service and its auto update are separate switches: by default the loader is enabled but
     * automatic updating is off.
     */
    @DefaultBoolean(true)
    @Property("df.enabledBankLoaderService")
    Boolean getEnabledBankLoaderService();
    void setEnabledBankLoaderService(Boolean value);


    @Property("thesis.enabledBankLoaderServiceAutoUpdate")
    @DefaultBoolean(false)
    Boolean getEnabledBankLoaderServiceAutoUpdate();
    void setEnabledBankLoaderServiceAutoUpdate(Boolean value);

    /**
     * Time of day as text in hours:minutes form, defaulting to "00:00".
     */
    @Property("thesis.bankLoaderServiceAutoUpdateTime")
    @DefaultString("00:00")
    String getBankLoaderServiceAutoUpdateTime();
    void setBankLoaderServiceAutoUpdateTime(String value);

    /**
     * Empty by default, so before any load there is no recorded version to compare against.
     */
    @Property("thesis.bankLoaderServiceLastVersion")
    @DefaultString("")
    String getBankLoaderServiceLastVersion();
    void setBankLoaderServiceLastVersion(String value);

    @Property("thesis.bankLoaderServiceStarted")
    @DefaultBoolean(false)
    Boolean getEnabledBankLoaderServiceStarted();
    void setEnabledBankLoaderServiceStarted(Boolean value);

}
