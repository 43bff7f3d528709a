/*
 * Lists plugins to start and plugin data urls; both lists start empty rather than null, so callers
 * can add to them at once.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor plugins to start and the plugins' data urls.
 */
public class OnlyOfficePluginsConf {
    protected List<String> autostart = new ArrayList<>();
    protected List<String> pluginsData = new ArrayList<>();

    public OnlyOfficePluginsConf() {
    }

    public List<String> getAutostart() {
        return autostart;
    }

    /**
     * Replaces the list by reference, so the caller's list is the one later read.
     */
    public void setAutostart(List<String> autostart) {
        this.autostart = autostart;
    }

    public List<String> getPluginsData() {
        return pluginsData;
    }

    public void setPluginsData(List<String> pluginsData) {
        this.pluginsData = pluginsData;
    }
}
