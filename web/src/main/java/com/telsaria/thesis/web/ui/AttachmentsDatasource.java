/*
 * Replaces the current attachment and notifies listeners only while the datasource is valid and
 * the new item differs from the previous one. It counts as different when it is not equal or, for
 * versioned entities, when its version differs. In any other state the call does nothing.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Versioned;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;

public class AttachmentsDatasource extends CollectionPropertyDatasourceImpl<Attachment, UUID> {

    @Override
    public synchronized void setItem(Attachment item) {
        if (State.VALID.equals(getState())) {
            Attachment prevItem = this.item;
            MetaClass metaClass = getMetaClass();
            Class javaClass = metaClass.getJavaClass();
            // A versioned entity that equals the previous one but carries another version still
            // counts as a change, so a reloaded copy replaces the stale instance.
            if (!ObjectUtils.equals(prevItem, item) ||
                    (Versioned.class.isAssignableFrom(javaClass) &&
                            !ObjectUtils.equals(prevItem == null ? null : prevItem.getVersion(),
                                    item == null ? null : item.getVersion()))) {
                if (item instanceof Instance) {
                    MetaClass aClass = item.getMetaClass();
                    // The item is rejected only when its metaclass differs from this datasource's,
                    // has a different ancestor, and is not among this datasource's descendants.
                    if (!aClass.equals(super.getMetaClass()) &&
                            !aClass.getAncestor().equals(metaClass.getAncestor()) &&
                            !super.getMetaClass().getDescendants().contains(aClass)) {
                        throw new IllegalStateException("Invalid item metaClass");
                    }
                }
                this.item = item;
                fireItemChanged(prevItem);
            }
        }
    }

}
