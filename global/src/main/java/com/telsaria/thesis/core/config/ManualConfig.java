/*
 * Holds manual settings in the database config: a flag that hides the standard manuals and a
 * documentation link for the settings window.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultString;

@Source(type = SourceType.DATABASE)
public interface ManualConfig extends Config {

    /**
     * False by default, so the standard manuals stay visible unless this key is set true.
     */
    @Property("thesis.manuals.hideStandardManuals")
    @DefaultBoolean(false)
    Boolean getHideStandardManuals();
    void setHideStandardManuals(Boolean value);

    @Property("thesis.settingsWindow.confluenceLink")
    @DefaultString("https://wiki.example/pages/viewpage.action?pageId=29702106")
    String getConfluenceLink();
    void setConfluenceLink(String value);

}
