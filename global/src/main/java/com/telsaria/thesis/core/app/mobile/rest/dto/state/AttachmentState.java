/*
 * Serializable holder pairing an attachment UUID with three flags for removing, editing and adding
 * a new version. All flags start false, so a freshly built instance reports every operation as
 * disabled until a setter enables it. Unlike the sibling state classes, its setters return void
 * and cannot be chained.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.state;

import java.io.Serializable;
import java.util.UUID;

public class AttachmentState implements Serializable {
    protected UUID id;
    protected boolean removeEnabled;
    protected boolean editEnabled;
    protected boolean newVersionEnabled;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public boolean isRemoveEnabled() {
        return removeEnabled;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        this.removeEnabled = removeEnabled;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    public void setEditEnabled(boolean editEnabled) {
        this.editEnabled = editEnabled;
    }

    public boolean isNewVersionEnabled() {
        return newVersionEnabled;
    }

    public void setNewVersionEnabled(boolean newVersionEnabled) {
        this.newVersionEnabled = newVersionEnabled;
    }
}
