/*
 * Stores a document kind in DF_PACKAGE_DOC, joined to its parent Doc row through CARD_ID and told
 * apart by discriminator value 150, that adds a non-null locked flag and the list of Doc rows
 * whose packageDoc field points back at it. Public getters and setters go through the
 * _persistence_get_ and _persistence_set_ helpers, which call _persistence_checkFetched or
 * _persistence_checkFetchedForSet with the attribute name. On writes, the helpers also report old
 * and new values to _persistence_propertyChange before assigning. The public setter then fires
 * propertyChanged only when the value really differed. copyFrom extends the base Doc copy with the
 * locked flag, and _persistence_get/_persistence_set give name-based access that falls back to Doc
 * for other names.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Listeners("thesis_DocEntityListener")
@NamePattern("%s|descriptionIfLoaded")
@DiscriminatorValue("150")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@Entity(name = "df$PackageDoc")
@Table(name = "DF_PACKAGE_DOC")
@EnableRestore
@TrackEditScreenHistory
public class PackageDoc extends Doc implements Serializable, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = -6708134448578480776L;

    /**
     * Starts as false on new instances, and the column is declared non-null, so callers should not
     * pass null to setLocked.
     */
    @Column(name = "LOCKED", nullable = false)
    protected Boolean locked = false;

    /**
     * This is the inverse side, owned by each Doc's packageDoc field. Adding a Doc to this list
     * alone does not link it to the package in the database.
     */
    @OneToMany(mappedBy = "packageDoc")
    protected List<Doc> docs;

    /**
     * Reads the value before and after the write so listeners get propertyChanged only on a real
     * change; setting true when it is already true raises nothing.
     */
    public void setLocked(Boolean locked) {
        Boolean __prevValue = getLocked();
        _persistence_set_locked(locked);
        Boolean __newValue = getLocked();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("locked", __prevValue, __newValue);
        }
    }

    public Boolean getLocked() {
        return _persistence_get_locked();
    }

    public List<Doc> getDocs() {
        return _persistence_get_docs();
    }

    /**
     * Only replacing the whole list goes through here; adding to or removing from the list
     * returned by getDocs raises no propertyChanged.
     */
    public void setDocs(List<Doc> docs) {
        List<Doc> __prevValue = getDocs();
        _persistence_set_docs(docs);
        List<Doc> __newValue = getDocs();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prevValue, __newValue)) {
            propertyChanged("docs", __prevValue, __newValue);
        }
    }

    @Override
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean onlyLastAttachmentsVersion, boolean useOriginalAttachmentCreatorAndCreateTs, boolean copyAllVersionMainAttachment, boolean copyAttachments) {
        // The base Doc copy runs first. Then, only when the source is also a PackageDoc, locked is
        // copied through the raw helper, which skips setLocked's propertyChanged. The docs list is
        // never copied.
        super.copyFrom(srcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, copyAttachments);
        if (srcDoc instanceof PackageDoc) {
            PackageDoc src = (PackageDoc) srcDoc;
            _persistence_set_locked(src._persistence_get_locked());
        }
    }

    @Override
    public Object _persistence_post_clone () {
        super._persistence_post_clone();
        // Clearing these four references keeps the clone from sharing the source's listener, fetch
        // group, session and primary key.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }
    @Override
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new PackageDoc();
    }
    @Override
    public Object _persistence_get(String attributeName) {
        // Names are compared with ==, so the caller must pass the same String instance as these
        // literals, such as an interned name. Any other name, including an equal but separate
        // instance, falls through to Doc's lookup.
        if (attributeName == "docs") {
            return this.docs;
        } else
        if (attributeName == "locked") {
            return this.locked;
        }
        return super._persistence_get(attributeName);
    }
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "docs") {
            this.docs = (List)value;
            return;
        } else
        if (attributeName == "locked") {
            this.locked = (Boolean)value;
            return;
        }
        super._persistence_set(attributeName, value);
    }



    protected List _persistence_get_docs() {
        _persistence_checkFetched("docs");
        return this.docs;
    }


    protected void _persistence_set_docs(List docs) {
        _persistence_checkFetchedForSet("docs");
        // The change is reported with the current field as the old value, so this call must stay
        // before the assignment below.
        _persistence_propertyChange("docs", this.docs, docs);
        this.docs = docs;
    }


    protected Boolean _persistence_get_locked() {
        _persistence_checkFetched("locked");
        return this.locked;
    }


    protected void _persistence_set_locked(Boolean locked) {
        _persistence_checkFetchedForSet("locked");
        // Same order as for docs: the old value is reported before the field is overwritten.
        _persistence_propertyChange("locked", this.locked, locked);
        this.locked = locked;
    }

}
