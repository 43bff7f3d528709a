/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.UnavailableInSecurityConstraints;
import com.telsaria.cuba.core.global.UuidProvider;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.ObjectId;

/**
 * Entity with a UUID primary key in the column ID, given on creation.
 * <p>
 * Besides the EclipseLink woven members it holds the OpenJPA enhancement members a root class gets
 * (state manager, managed field 0 = id, detached state), which the older OpenJPA-enhanced
 * subclasses (DocType) call on their superclass.
 */
@MappedSuperclass
@MetaClass(name = "sys$BaseUuidEntity")
@UnavailableInSecurityConstraints
public abstract class BaseUuidEntity extends BaseGenericIdEntity<UUID> implements HasUuid,
        com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = -2217624132287086972L;

    @Id
    @Column(name = "ID")
    protected UUID id;

    protected transient StateManager pcStateManager;

    protected transient Object pcDetachedState;

    public BaseUuidEntity() {
        id = UuidProvider.createUuid();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public void setId(UUID id) {
        UUID old = this.id;
        _persistence_propertyChange("id", old, id);
        this.id = id;
        if (!InstanceUtils.propertyValueEquals(old, id)) {
            propertyChanged("id", old, id);
        }
    }

    @Override
    public UUID getUuid() {
        return id;
    }

    @Override
    public void setUuid(UUID uuid) {
        setId(uuid);
    }

    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == "id") {
            return id;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "id") {
            id = (UUID) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    // --- OpenJPA enhancement members of the root class ---

    protected static int pcGetManagedFieldCount() {
        return 1;
    }

    /** Tells the state manager (if any) that a managed field is about to change. */
    protected void propertyChanging(String property, int fieldIndex, Object newValue) {
        if (pcStateManager != null) {
            pcStateManager.dirty(property);
        }
    }

    public Object pcGetGenericContext() {
        return pcStateManager == null ? null : pcStateManager.getGenericContext();
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public void pcReplaceStateManager(StateManager stateManager) {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
        } else {
            pcStateManager = stateManager;
        }
    }

    public void pcProvideField(int fieldIndex) {
        if (fieldIndex != 0) {
            throw new IllegalArgumentException();
        }
        pcStateManager.providedObjectField((org.apache.openjpa.enhance.PersistenceCapable) this, fieldIndex, id);
    }

    public void pcReplaceField(int fieldIndex) {
        if (fieldIndex != 0) {
            throw new IllegalArgumentException();
        }
        id = (UUID) pcStateManager.replaceObjectField((org.apache.openjpa.enhance.PersistenceCapable) this, fieldIndex);
    }

    protected void pcCopyField(BaseUuidEntity source, int fieldIndex) {
        if (fieldIndex != 0) {
            throw new IllegalArgumentException();
        }
        id = source.id;
    }

    protected void pcClearFields() {
        id = null;
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager != null) {
            pcStateManager.dirty(fieldName);
        }
    }

    public Object pcFetchObjectId() {
        return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }

    public Object pcGetVersion() {
        return pcStateManager == null ? null : pcStateManager.getVersion();
    }

    public boolean pcIsDirty() {
        return pcStateManager != null && pcStateManager.isDirty();
    }

    public boolean pcIsTransactional() {
        return pcStateManager != null && pcStateManager.isTransactional();
    }

    public boolean pcIsPersistent() {
        return pcStateManager != null && pcStateManager.isPersistent();
    }

    public boolean pcIsNew() {
        return pcStateManager != null && pcStateManager.isNew();
    }

    public boolean pcIsDeleted() {
        return pcStateManager != null && pcStateManager.isDeleted();
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        return pcDetachedState != null && pcDetachedState != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED
                ? Boolean.TRUE : null;
    }

    public Object pcNewObjectIdInstance() {
        return new ObjectId(getClass(), id);
    }

    public Object pcNewObjectIdInstance(Object key) {
        return new ObjectId(getClass(), key);
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        consumer.storeObjectField(0, ((ObjectId) objectId).getId());
    }

    protected void pcCopyKeyFieldsFromObjectId(Object objectId) {
        if (objectId != null) {
            id = (UUID) ((ObjectId) objectId).getId();
        }
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    protected void readExternalFields(ObjectInput input) throws IOException, ClassNotFoundException {
        id = (UUID) input.readObject();
    }

    protected void writeExternalFields(ObjectOutput output) throws IOException {
        output.writeObject(id);
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }
}
