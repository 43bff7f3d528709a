/*
 * Holds the description of one document for the editor as plain mutable fields, set either through
 * the setters or, for the two nested objects, through the second constructor. Nothing is checked
 * or defaulted, so any field may be null.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

/**
 * The document opened in the editor: title, url, file type, key, with its permissions and info.
 */
public class OnlyOfficeDocumentConf {
    protected String title;
    protected String url;
    protected String fileType;
    protected String key;
    protected OnlyOfficeDocumentPermisssionsConf permissions;
    protected OnlyOfficeDocumentInfoConf info;

    /**
     * Leaves all six fields null; callers fill them through the setters.
     */
    public OnlyOfficeDocumentConf() {
    }

    /**
     * Stores both objects by reference, so later changes to them show through this instance; the
     * four string fields stay null.
     */
    public OnlyOfficeDocumentConf(OnlyOfficeDocumentPermisssionsConf permissions, OnlyOfficeDocumentInfoConf info) {
        this.permissions = permissions;
        this.info = info;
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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public OnlyOfficeDocumentPermisssionsConf getPermissions() {
        return permissions;
    }

    public void setPermissions(OnlyOfficeDocumentPermisssionsConf permissions) {
        this.permissions = permissions;
    }

    public OnlyOfficeDocumentInfoConf getInfo() {
        return info;
    }

    public void setInfo(OnlyOfficeDocumentInfoConf info) {
        this.info = info;
    }
}
