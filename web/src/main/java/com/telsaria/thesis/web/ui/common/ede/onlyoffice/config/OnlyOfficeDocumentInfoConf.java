/*
 * Describes the stored document's folder, owner, upload time and sharing list. Only the list has a
 * starting value, an empty ArrayList, so a new instance can take entries through
 * getSharingSettings().add without a setter call.
 */
package com.telsaria.thesis.web.ui.common.ede.onlyoffice.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Information about the document the editor shows: folder, owner, upload date and who it is shared with.
 */
public class OnlyOfficeDocumentInfoConf {
    protected String folder;
    protected String owner;
    protected Date uploaded;
    protected List<OnlyOfficeDocumentSharingSettingsItem> sharingSettings = new ArrayList<>();

    public OnlyOfficeDocumentInfoConf() {
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this instance.
     */
    public Date getUploaded() {
        return uploaded;
    }

    public void setUploaded(Date uploaded) {
        this.uploaded = uploaded;
    }

    public List<OnlyOfficeDocumentSharingSettingsItem> getSharingSettings() {
        return sharingSettings;
    }

    /**
     * Replaces the list by reference; passing null makes getSharingSettings return null
     * afterwards.
     */
    public void setSharingSettings(List<OnlyOfficeDocumentSharingSettingsItem> sharingSettings) {
        this.sharingSettings = sharingSettings;
    }

    /** One user the document is shared with, and the permissions' name. */
    public static class OnlyOfficeDocumentSharingSettingsItem {
        protected String user;
        protected String permissions;

        /**
         * The item has no setters, so user and permissions are fixed at construction.
         */
        public OnlyOfficeDocumentSharingSettingsItem(String user, String permissions) {
            this.user = user;
            this.permissions = permissions;
        }

        public String getUser() {
            return user;
        }

        public String getPermissions() {
            return permissions;
        }
    }
}
