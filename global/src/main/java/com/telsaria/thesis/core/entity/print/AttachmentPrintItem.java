/*
 * A leaf print item that wraps one card attachment and reports its version number. When its
 * checked state is set directly, it asks its parent document to recompute the parent's aggregate
 * state. When the parent pushes a state down through updateDocumentCheck, a flag suppresses that
 * callback, so the parent is not recomputed while it is still updating its children.
 */
package com.telsaria.thesis.core.entity.print;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.CardAttachment;

@MetaClass(name = "df$AttachmentPrintItem")
@NamePattern("%s|caption")
@SystemLevel
public class AttachmentPrintItem extends PrintItem implements CubaEnhanced {

    private DocumentPrintItem parent;
    private CardAttachment attachment;
    /**
     * This flag is true only for the duration of updateDocumentCheck; while it is set, setChecked
     * skips notifying the parent.
     */
    private boolean updateDocumentCheck = false;

    public AttachmentPrintItem(CardAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void setChecked(Boolean checked) {
        super.setChecked(checked);
        if (!updateDocumentCheck && parent != null) {
            parent.updateChecked();
        }
    }

    public Entity getItem() {
        return attachment;
    }

    public CardAttachment getAttachment() {
        return attachment;
    }

    /**
     * Returns the attachment's version number as text, or an empty string when there is no
     * attachment or no version number.
     */
    @Override
    public String getVersion() {
        if (getAttachment() != null && getAttachment().getVersionNum() != null) {
            return getAttachment().getVersionNum().toString();
        } else {
            return "";
        }
    }

    public DocumentPrintItem getParent() {
        return parent;
    }

    public void setParent(DocumentPrintItem parent) {
        this.parent = parent;
    }

    @Override
    public void updateDocumentCheck(boolean checked) {
        updateDocumentCheck = true;
        setChecked(checked);
        updateDocumentCheck = false;
    }

    /**
     * A leaf has no children, so only its own flag counts.
     */
    @Override
    public boolean hasChecked() {
        return getChecked();
    }
}
