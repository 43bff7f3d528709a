/*
 * Holds the editor-level settings: mode, callback and create URLs, language, region, user, and the
 * customization, embedded, recent-document and plugin sub-objects. The no-argument constructor
 * builds the four sub-objects and leaves user, region and both URLs null, with mode EDIT and lang
 * "en" coming from the field initializers. The full constructor stores every argument exactly as
 * given, so any sub-object passed as null stays null and chained calls on it would fail.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import java.util.ArrayList;
import java.util.List;

public class OnlyOfficeEditorConf {
    protected OnlyOfficeEditorMode mode = OnlyOfficeEditorMode.EDIT;
    protected String callbackUrl;
    /**
     * Defaults to "en", which stays in place whenever setEditorLangIfSupported is given an
     * unsupported code.
     */
    protected String lang = "en";
    public String region;
    public OnlyOfficeUserConf user;
    public OnlyOfficeCustomizationConf customization;
    public OnlyOfficeEmbededConf embedded;
    /**
     * Order-preserving list of recent documents, appended to by the builder's addEditorRecentDoc
     * methods.
     */
    public List<OnlyOfficeEditorRecentDocItem> recent;
    public String createUrl;
    public OnlyOfficePluginsConf plugins;

    /**
     * Plain holder for one recent entry's folder, title and url, set by the constructor and
     * changeable through setters.
     */
    public static class OnlyOfficeEditorRecentDocItem {
        public OnlyOfficeEditorRecentDocItem(String folder, String title, String url) {
            this.folder = folder;
            this.title = title;
            this.url = url;
        }

        protected String folder;
        protected String title;
        protected String url;

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Creates the four sub-objects the builder chains into, so getCustomization(), getEmbedded(),
     * getRecent() and getPlugins() are non-null from the start.
     */
    public OnlyOfficeEditorConf() {
        this.customization = new OnlyOfficeCustomizationConf();
        this.embedded = new OnlyOfficeEmbededConf();
        this.recent = new ArrayList<>();
        this.plugins = new OnlyOfficePluginsConf();
    }

    /**
     * Assigns each argument by reference. A list passed as recent is the same list object the
     * builder later appends to, so the caller's list also grows.
     */
    public OnlyOfficeEditorConf(OnlyOfficeEditorMode mode, String callbackUrl, String lang, String region,
                                OnlyOfficeUserConf user, OnlyOfficeCustomizationConf customization,
                                OnlyOfficeEmbededConf embedded, List<OnlyOfficeEditorRecentDocItem> recent,
                                String createUrl, OnlyOfficePluginsConf plugins) {
        this.mode = mode;
        this.callbackUrl = callbackUrl;
        this.lang = lang;
        this.region = region;
        this.user = user;
        this.customization = customization;
        this.embedded = embedded;
        this.recent = recent;
        this.createUrl = createUrl;
        this.plugins = plugins;
    }

    public OnlyOfficeEditorMode getMode() {
        return mode;
    }

    public void setMode(OnlyOfficeEditorMode mode) {
        this.mode = mode;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public OnlyOfficeUserConf getUser() {
        return user;
    }

    public void setUser(OnlyOfficeUserConf user) {
        this.user = user;
    }

    public OnlyOfficeCustomizationConf getCustomization() {
        return customization;
    }

    public void setCustomization(OnlyOfficeCustomizationConf customization) {
        this.customization = customization;
    }

    public OnlyOfficeEmbededConf getEmbedded() {
        return embedded;
    }

    public void setEmbedded(OnlyOfficeEmbededConf embedded) {
        this.embedded = embedded;
    }

    public List<OnlyOfficeEditorRecentDocItem> getRecent() {
        return recent;
    }

    /**
     * Replaces the list reference; items added earlier through getRecent() stay with the old list
     * and do not carry over.
     */
    public void setRecent(List<OnlyOfficeEditorRecentDocItem> recent) {
        this.recent = recent;
    }

    public String getCreateUrl() {
        return createUrl;
    }

    public void setCreateUrl(String createUrl) {
        this.createUrl = createUrl;
    }

    public OnlyOfficePluginsConf getPlugins() {
        return plugins;
    }

    public void setPlugins(OnlyOfficePluginsConf plugins) {
        this.plugins = plugins;
    }
}
