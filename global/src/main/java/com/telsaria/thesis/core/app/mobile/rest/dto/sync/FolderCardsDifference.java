/*
 * Adds a folder UUID to the three inherited card-id lists, tying one difference to one folder.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.sync;

import java.util.UUID;

public class FolderCardsDifference extends CardsDifference {
    protected UUID folderId;

    public UUID getFolderId() {
        return folderId;
    }

    public void setFolderId(UUID folderId) {
        this.folderId = folderId;
    }
}
