/*
 * A branch node of the print selection tree, built either for a card or as a caption-only group
 * with no entity. Checking a node pushes the state down to every child and then asks the parent to
 * recompute. A parent's state is the logical AND of its children's states. The updateChecker flag
 * stops setChecked from cascading while the node itself is driving an update, which prevents calls
 * from bouncing endlessly between parent and children.
 */
package com.telsaria.thesis.core.entity.print;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@MetaClass(name = "df$DocumentPrintItem")
@NamePattern("%s|caption")
@SystemLevel
public class DocumentPrintItem extends PrintItem implements CubaEnhanced {

    private DocumentPrintItem parent;
    private List<PrintItem> childs = new ArrayList<>();
    /**
     * While this flag is true, setChecked only stores the value; it does not cascade to children
     * or notify the parent.
     */
    private boolean updateChecker = false;
    private String caption;
    private Card entity;

    public DocumentPrintItem(String caption) {
        this.caption = caption;
    }

    /**
     * A node built from a card has no caption of its own, so getCaption falls back to the card's
     * instance name.
     */
    public DocumentPrintItem(Card entity) {
        this.entity = entity;
    }

    public Entity getItem() {
        return entity;
    }

    public Date getCreateTs() {
        if (entity != null) {
            return entity.getCreateTs();
        } else {
            return null;
        }
    }

    public String getCreatedBy() {
        if (entity != null) {
            return entity.getCreatedBy();
        } else {
            return null;
        }
    }

    public List<PrintItem> getChilds() {
        return childs;
    }

    public void setChilds(List<PrintItem> childs) {
        this.childs = childs;
    }

    /**
     * A non-empty explicit caption wins; otherwise the caption is the instance name of the card,
     * or empty when there is none.
     */
    @Override
    public String getCaption() {
        if (StringUtils.isEmpty(caption)) {
            return super.getCaption();
        } else {
            return caption;
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * A direct change pushes the value to every child and then asks the parent to recompute its
     * AND.
     */
    @Override
    public void setChecked(Boolean checked) {
        super.setChecked(checked);
        if (!updateChecker) {
            for (PrintItem childItem : childs) {
                childItem.updateDocumentCheck(checked);
            }

            if (parent != null) {
                parent.updateChecked();
            }
        }
    }

    /**
     * The flag keeps setChecked from cascading, so the children are updated once by the loop below
     * and the parent is not notified.
     */
    @Override
    public void updateDocumentCheck(boolean checked) {
        updateChecker = true;
        setChecked(checked);
        for (PrintItem childItem : childs) {
            childItem.updateDocumentCheck(checked);
        }
        updateChecker = false;
    }

    /**
     * Recomputes the AND of the children's states, which is true when there are no children. For
     * example, children true and false give false. The flag blocks setChecked from pushing this
     * value back down. The parent is then recomputed explicitly, and so on up to the root.
     */
    public void updateChecked() {
        updateChecker = true;
        boolean checked = true;
        for (PrintItem childItem : childs) {
            checked = checked & childItem.getChecked();
        }
        setChecked(checked);
        if (parent != null) {
            parent.updateChecked();
        }
        updateChecker = false;
    }

    public DocumentPrintItem getParent() {
        return parent;
    }

    public void setParent(DocumentPrintItem parent) {
        this.parent = parent;
    }

    /**
     * Returns true if this node or any descendant is checked, searching depth-first and stopping
     * at the first hit.
     */
    @Override
    public boolean hasChecked() {
        if (getChecked()) {
            return true;
        }
        for (PrintItem item : childs) {
            if (item.hasChecked()) {
                return true;
            }
        }
        return false;
    }
}
