/*
 * Carries the embedded editor's three urls and toolbar position as unchecked mutable fields; a new
 * instance has all four null until the setters fill them.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * Settings of the embedded editor: save, embed and share urls and where its toolbar sits.
 */
public class OnlyOfficeEmbededConf {
    protected String saveUrl;
    protected String embedUrl;
    protected String shareUrl;
    /**
     * Holds one value of the OnlyOfficeEditorEmbededToolbarDocked type, or null when no position
     * was chosen.
     */
    protected OnlyOfficeEditorEmbededToolbarDocked toolbarDocked;

    public OnlyOfficeEmbededConf() {
    }

    public String getSaveUrl() {
        return saveUrl;
    }

    /**
     * Stores the string as given; nothing checks that it is a well-formed url.
     */
    public void setSaveUrl(String saveUrl) {
        this.saveUrl = saveUrl;
    }

    public String getEmbedUrl() {
        return embedUrl;
    }

    public void setEmbedUrl(String embedUrl) {
        this.embedUrl = embedUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public OnlyOfficeEditorEmbededToolbarDocked getToolbarDocked() {
        return toolbarDocked;
    }

    public void setToolbarDocked(OnlyOfficeEditorEmbededToolbarDocked toolbarDocked) {
        this.toolbarDocked = toolbarDocked;
    }
}
