/*
 * The base, non-persistent entity of the print selection tree. The base class returns null for the
 * wrapped item and the attachment, and derives file size, creation data and attachment type from
 * getAttachment, so a subclass that returns an attachment gets those values without further code.
 * Every item starts checked. updateDocumentCheck and hasChecked give subclasses points to change
 * how a checked state spreads through the tree and how it is reported.
 */
package com.telsaria.thesis.core.entity.print;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Date;
import java.util.Map;

@MetaClass(name = "df$PrintItem")
@SystemLevel
public class PrintItem extends AbstractNotPersistentEntity implements CubaEnhanced {

    /**
     * Items start checked, so a freshly built tree has everything selected.
     */
    protected Boolean checked = true;
    protected Map<String, Object> specialProperties;

    public Entity getItem() {
        return null;
    }

    @MetaProperty
    public CardAttachment getAttachment() {
        return null;
    }

    /**
     * Returns null when there is no attachment or the attachment has no file.
     */
    @MetaProperty
    public Long getFileSize() {
        if (getAttachment() != null) {
            FileDescriptor file = getAttachment().getFile();
            return (file != null) ? file.getSize() : null;
        } else {
            return null;
        }
    }

    @MetaProperty
    public Date getCreateTs() {
        if (getAttachment() != null) {
            return getAttachment().getCreateTs();
        } else {
            return null;
        }
    }

    @MetaProperty
    public String getCreatedBy() {
        if (getAttachment() != null) {
            return getAttachment().getCreatedBy();
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no attachment, but an empty string when an attachment exists
     * without a type.
     */
    @MetaProperty
    public String getAttachmentType() {
        if (getAttachment() != null) {
            AttachmentType attachType = getAttachment().getAttachType();
            return (attachType != null) ? attachType.getLocName() : "";
        } else {
            return null;
        }
    }

    @MetaProperty
    public Boolean getChecked() {
        return checked;
    }

    @MetaProperty
    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    /**
     * Uses the framework instance name of the wrapped item, or an empty string when there is no
     * item.
     */
    @MetaProperty
    public String getCaption() {
        if (getItem() != null) {
            return InstanceUtils.getInstanceName(getItem());
        } else {
            return "";
        }
    }

    @MetaProperty
    public String getVersion() {
        return "";
    }

    /**
     * The base version only stores the value; subclasses override it so that a state pushed down
     * from a parent does not trigger a callback to that parent.
     */
    public void updateDocumentCheck(boolean checked) {
        setChecked(checked);
    }

    /**
     * Overridden by document nodes to also search their children.
     */
    public boolean hasChecked() {
        return getChecked();
    }
}
