/*
 * Stores a TM_LAZY_LOAD_ATTACHMENT row that links lazily to a FileDescriptor through FILE_ID and
 * holds a hasFile flag. The file reference lives in two places, the file field and the value
 * holder _persistence_file_vh. The holder wins: each protected file accessor creates it on demand,
 * then copies its value into the field. Public getters and setters go through these accessors, so
 * the fetch check, EclipseLink change tracking and propertyChanged run in that order.
 * _persistence_get and _persistence_set touch only the raw fields.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@SystemLevel
@Entity(name = "tm$LazyLoadAttachment")
@Table(name = "TM_LAZY_LOAD_ATTACHMENT")
public class LazyLoadAttachment extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 58396102456444823L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_ID")
    protected FileDescriptor file;

    /**
     * New instances start with true; a loaded row replaces it through _persistence_set, and
     * because the type is Boolean the value can also be null.
     */
    @Column(name = "HAS_FILE")
    protected Boolean hasFile = true;

    public FileDescriptor getFile() {
        return _persistence_get_file();
    }

    public void setFile(FileDescriptor file) {
        // getFile reads the holder's value, so the old value compared below comes from the holder,
        // not from the raw field.
        FileDescriptor __prev = getFile();
        _persistence_set_file(file);
        FileDescriptor __new = getFile();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("file", __prev, __new);
        }
    }

    public Boolean getHasFile() {
        return _persistence_get_hasFile();
    }

    public void setHasFile(Boolean hasFile) {
        Boolean __prev = getHasFile();
        _persistence_set_hasFile(hasFile);
        Boolean __new = getHasFile();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("hasFile", __prev, __new);
        }
    }

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_file_vh;

    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The clone gets its own holder object rather than sharing the original's; a null holder
        // stays null and is created later on demand.
        if (_persistence_file_vh != null) {
            _persistence_file_vh = ((WeavedAttributeValueHolderInterface) _persistence_file_vh.clone());
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new LazyLoadAttachment();
    }

    public Object _persistence_get(String attributeName) {
        // Returns the raw field, which can differ from the holder's value until a file accessor
        // copies the holder value into it.
        if (attributeName == "hasFile")
            return this.hasFile;
        if (attributeName == "file")
            return this.file;
        return super._persistence_get(attributeName);

    }

    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "hasFile") {
            this.hasFile = (Boolean) value;
            return;
        }
        if (attributeName == "file") {
            this.file = (FileDescriptor) value;
            return;
        }
        super._persistence_set(attributeName, value);

    }

    protected Boolean _persistence_get_hasFile() {
        _persistence_checkFetched("hasFile");
        return this.hasFile;
    }

    protected void _persistence_set_hasFile(Boolean value) {
        _persistence_checkFetchedForSet("hasFile");
        _persistence_propertyChange("hasFile", this.hasFile, value);
        this.hasFile = value;
    }

    protected void _persistence_initialize_file_vh() {
        if (_persistence_file_vh == null) {
            // The holder starts with whatever the field holds at that moment, for example null on
            // a fresh instance. The flag set next lets _persistence_get_file_vh recognise a holder
            // created here.
            _persistence_file_vh = new ValueHolder(file);
            _persistence_file_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    // Brings the value holder in line with the current field value before handing it out
    protected WeavedAttributeValueHolderInterface _persistence_get_file_vh() {
        _persistence_initialize_file_vh();
        // A holder that is neither coordinated with the property nor created by
        // _persistence_initialize_file_vh is returned untouched.
        if (_persistence_file_vh.isCoordinatedWithProperty() || _persistence_file_vh.isNewlyWeavedValueHolder()) {
            FileDescriptor currentFile = _persistence_get_file();
            if (currentFile != _persistence_file_vh.getValue()) {
                _persistence_set_file(currentFile);
            }
        }
        return _persistence_file_vh;
    }

    protected void _persistence_set_file_vh(WeavedAttributeValueHolderInterface value) {
        _persistence_file_vh = value;
        // An instantiated holder's value is pushed into the field through _persistence_set_file
        // only when it is a different object (compared with !=), so change tracking records the
        // switch.
        if (_persistence_file_vh.isInstantiated()) {
            FileDescriptor currentFile = _persistence_get_file();
            if (currentFile != _persistence_file_vh.getValue()) {
                _persistence_set_file(((FileDescriptor) _persistence_file_vh.getValue()));
            }
        } else {
            // For a holder that is not instantiated, the field is cleared so that no stale
            // reference remains; the next read through _persistence_get_file fills it from the
            // holder.
            this.file = null;
        }
    }

    protected FileDescriptor _persistence_get_file() {
        _persistence_checkFetched("file");
        _persistence_initialize_file_vh();
        // The field is overwritten from the holder on every read, so a value written straight into
        // the field through _persistence_set is replaced here by the holder's value.
        this.file = ((FileDescriptor) _persistence_file_vh.getValue());
        return this.file;
    }

    protected void _persistence_set_file(FileDescriptor value) {
        _persistence_checkFetchedForSet("file");
        _persistence_initialize_file_vh();
        // Copying the holder value into the field first makes the change event report the holder's
        // value as the old value. The holder is updated last, so both the field and the holder end
        // up equal to value.
        this.file = ((FileDescriptor) _persistence_file_vh.getValue());
        _persistence_propertyChange("file", this.file, value);
        this.file = value;
        _persistence_file_vh.setValue(value);
    }


}
