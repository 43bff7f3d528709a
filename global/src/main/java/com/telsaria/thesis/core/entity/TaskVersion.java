/*
 * Persistent version record for a task, kept in its own table joined to the parent task table by
 * card id and holding a lazily loaded many-to-one link to a Task. The public accessors go through
 * the static pcGettask and pcSettask helpers. These report reads and writes to the attached
 * StateManager when there is one, and touch the field directly otherwise. The pc methods let that
 * StateManager create instances and replace, provide and copy fields by absolute index.
 * Externalization writes unmanaged data, detached state and the state manager ahead of the fields,
 * and reads them back in the same order.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.ObjectUtils;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@NamePattern(value = "%s|num")
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@DiscriminatorValue(value = "30")
@Table(name = "TM_TASK_VERSION")
@Entity(name = "tm$TaskVersion")
@Inheritance(strategy = InheritanceType.JOINED)
public class TaskVersion extends AbstractTask implements PersistenceCapable, CubaEnhanced {
    private static final long serialVersionUID = 8309767661821471917L;

    /**
     * Because the link is lazy, reads must pass through pcGettask so the state manager can load
     * the Task on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_ID")
    protected Task task;

    public Task getTask() {
        return pcGettask(this);
    }

    public void setTask(Task task) {
        // Listeners are told of the change before the write, using the absolute field index of
        // task.
        propertyChanging("task", pcInheritedFieldCount + 0, task);
        // The old value has to be read before pcSettask overwrites it, or the change event would
        // compare the new value with itself.
        Task oldTask = getTask();
        pcSettask(this, task);
        // ObjectUtils.equals treats two nulls as equal, so setting an equal task fires no
        // propertyChanged.
        if (!ObjectUtils.equals(oldTask, task)) {
            propertyChanged("task", oldTask, task);
        }
    }

    public int pcGetEnhancementContractVersion() {
        return 1504673;
    }

    // lazily resolved class references
    static Class abstractTaskClass;
    static Class taskClass;
    static Class taskVersionClass;

    /**
     * Offset of this class's own fields: absolute index = inherited count + relative index, so
     * with 10 inherited fields task is field 10.
     */
    private static int pcInheritedFieldCount = AbstractTask.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Field initializers run in textual order before the static block below, so this is already
     * set when registration uses it.
     */
    private static Class pcPCSuperclass = abstractTaskClass != null?abstractTaskClass: (abstractTaskClass = loadClass("com.telsaria.thesis.core.entity.AbstractTask"));
    protected transient boolean pcVersionInit;

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError so it can be called from
     * static and field initializers.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Inherited fields are reset first, then task.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.task = null;
    }

    /**
     * clear nulls every managed field before binding sm; this overload then copies key fields from
     * oid so the new instance carries that identity.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        TaskVersion result = new TaskVersion();
        if(clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        TaskVersion result = new TaskVersion();
        if(clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        return result;
    }

    /**
     * Counts cumulatively: one own field plus all inherited ones, which a subclass would use as
     * its own offset.
     */
    protected static int pcGetManagedFieldCount() {
        return 1 + AbstractTask.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int field) {
        // With an offset of 10, field 9 is delegated to the superclass, 10 is task, and 11 throws
        // IllegalArgumentException.
        int relField = field - pcInheritedFieldCount;
        if(relField < 0) {
            super.pcReplaceField(field);
        } else {
            switch(relField) {
                case 0:
                    // The new value comes from the state manager rather than from the caller.
                    this.task = (Task)this.pcStateManager.replaceObjectField(this, field);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Indexes are handled in array order; an empty array does nothing.
     */
    public void pcReplaceFields(int[] fields) {
        for(int i = 0; i < fields.length; ++i) {
            this.pcReplaceField(fields[i]);
        }

    }

    public void pcProvideField(int field) {
        int relField = field - pcInheritedFieldCount;
        if(relField < 0) {
            super.pcProvideField(field);
        } else {
            switch(relField) {
                case 0:
                    // Passes the current task straight to the state manager without an
                    // accessingField call.
                    this.pcStateManager.providedObjectField(this, field, this.task);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] fields) {
        for(int i = 0; i < fields.length; ++i) {
            this.pcProvideField(fields[i]);
        }

    }

    protected void pcCopyField(TaskVersion obj, int field) {
        int i = field - pcInheritedFieldCount;
        if(i < 0) {
            super.pcCopyField(obj, field);
        } else {
            switch(i) {
                case 0:
                    // Copies obj's raw field directly, with no state manager hooks.
                    this.task = obj.task;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcCopyFields(Object fromObj, int[] fields) {
        TaskVersion other = (TaskVersion)fromObj;
        // Both instances must share one non-null state manager: a different manager gives
        // IllegalArgumentException, and both null gives IllegalStateException.
        if(other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        } else if(this.pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for(int i = 0; i < fields.length; ++i) {
                this.pcCopyField(other, fields[i]);
            }

        }
    }

    public Class pcGetIDOwningClass() {
        return taskVersionClass != null?taskVersionClass: (taskVersionClass = loadClass("com.telsaria.thesis.core.entity.TaskVersion"));
    }

    protected static final Task pcGettask(TaskVersion version) {
        // With no state manager this is a plain field read; otherwise accessingField runs first so
        // a lazy value can be loaded before it is returned.
        if (version.pcStateManager == null) {
            return version.task;
        } else {
            int field = pcInheritedFieldCount + 0;
            version.pcStateManager.accessingField(field);
            return version.task;
        }
    }

    protected static final void pcSettask(TaskVersion version, Task task) {
        if (version.pcStateManager == null) {
            version.task = task;
        } else {
            // When managed, the assignment is left to the state manager, which receives both the
            // old and the new value.
            version.pcStateManager.settingObjectField(version, pcInheritedFieldCount + 0, version.task, task, 0);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, then fields.
        this.pcReadUnmanaged(in);
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager)in.readObject());
        this.readExternalFields(in);
    }

    protected void readExternalFields(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternalFields(in);
        this.task = (Task)in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        this.pcWriteUnmanaged(out);
        // With no state manager, the detached state and a null manager are written before the
        // fields.
        if(this.pcStateManager == null) {
            out.writeObject(this.pcGetDetachedState());
            out.writeObject((Object)null);
        } else if(this.pcStateManager.writeDetached(out)) {
            return;
        }

        this.writeExternalFields(out);
    }

    protected void writeExternalFields(ObjectOutput out) throws IOException {
        // Superclass fields come first, matching readExternalFields.
        super.writeExternalFields(out);
        out.writeObject(this.task);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    static {
        // Array positions match relative field indexes, so entry 0 describes task; the names,
        // types, flags, superclass, entity name and a prototype instance are registered with
        // PCRegistry.
        pcFieldNames = new String[]{"task"};
        pcFieldTypes = new Class[]{ taskClass != null?taskClass: (taskClass = loadClass("com.telsaria.thesis.core.entity.Task"))};
        pcFieldFlags = new byte[]{21};
        PCRegistry.register(taskVersionClass != null?taskVersionClass: (taskVersionClass = loadClass("com.telsaria.thesis.core.entity.TaskVersion")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "tm$TaskVersion", new TaskVersion());
    }
}
