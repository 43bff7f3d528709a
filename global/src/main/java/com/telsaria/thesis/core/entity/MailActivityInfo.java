/*
 * Stores a TS_MAIL_ACTIVITY_INFO row that records, for a workflow Proc reached lazily through
 * PROC_ID, an activity name and a mailEnabled flag. The proc reference is kept both in the proc
 * field and in the value holder _persistence_proc_vh. The holder wins: each protected proc
 * accessor creates it on first use, then copies its value into the field. Public setters read the
 * old value, write through a protected method that runs the fetch check and EclipseLink change
 * tracking, read the value back, and call propertyChanged only on a difference.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.workflow.core.entity.Proc;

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

@Entity(name = "ts$MailActivityInfo")
@Table(name = "TS_MAIL_ACTIVITY_INFO")
public class MailActivityInfo extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
	static final long serialVersionUID = 4502886506805587422L;

	/**
	 * With lazy fetch the Proc is reached through _persistence_proc_vh, which is why getProc reads
	 * through _persistence_get_proc rather than returning the field.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @Column(name = "ACTIVITY_NAME")
    protected java.lang.String activityName;

    /**
     * mailEnabled has no initializer, so a new instance holds null until it is set, unlike hasFile
     * in LazyLoadAttachment.
     */
    @Column(name = "MAIL_ENABLED")
    protected Boolean mailEnabled;

    public Proc getProc() {
        return _persistence_get_proc();
    }

    public void setProc(Proc proc) {
        // The old value comes from the holder through getProc, so it can differ from what the raw
        // proc field held before this call.
        Proc __prev = getProc();
        _persistence_set_proc(proc);
        Proc __new = getProc();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("proc", __prev, __new);
        }
    }

    public String getActivityName() {
        return _persistence_get_activityName();
    }

    public void setActivityName(String activityName) {
        String __prev = getActivityName();
        _persistence_set_activityName(activityName);
        String __new = getActivityName();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("activityName", __prev, __new);
        }
    }

    public Boolean getMailEnabled() {
        return _persistence_get_mailEnabled();
    }

    public void setMailEnabled(Boolean mailEnabled) {
        Boolean __prev = getMailEnabled();
        _persistence_set_mailEnabled(mailEnabled);
        Boolean __new = getMailEnabled();

        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("mailEnabled", __prev, __new);
        }
    }

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_proc_vh;

    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        // The clone gets its own holder object instead of sharing the original's; a null holder is
        // left null and created on demand later.
        if (_persistence_proc_vh != null) {
            _persistence_proc_vh = ((WeavedAttributeValueHolderInterface) _persistence_proc_vh.clone());
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new MailActivityInfo();
    }

    public Object _persistence_get(String attributeName) {
        // Names are compared with ==, so only the identical String instance matches. A match
        // returns the raw field, which for proc can lag behind the holder.
        if (attributeName == "proc")
            return this.proc;
        if (attributeName == "mailEnabled")
            return this.mailEnabled;
        if (attributeName == "activityName")
            return this.activityName;
        return super._persistence_get(attributeName);

    }

    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "proc") {
            // Writes only the field and leaves the holder unchanged, so the next
            // _persistence_get_proc call replaces this value with the holder's.
            this.proc = (Proc) value;
            return;
        }
        if (attributeName == "mailEnabled") {
            this.mailEnabled = (Boolean) value;
            return;
        }
        if (attributeName == "activityName") {
            this.activityName = (java.lang.String) value;
            return;
        }
        super._persistence_set(attributeName, value);

    }

    protected void _persistence_initialize_proc_vh() {
        if (_persistence_proc_vh == null) {
            // The new holder wraps the field's current value, so a Proc written directly through
            // _persistence_set before the first accessor call is kept.
            _persistence_proc_vh = new ValueHolder(proc);
            _persistence_proc_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    // Brings the value holder in line with the current field value before handing it out
    protected WeavedAttributeValueHolderInterface _persistence_get_proc_vh() {
        _persistence_initialize_proc_vh();
        // Only a holder that is coordinated with the property, or one just created by
        // _persistence_initialize_proc_vh, is brought in line with the field; any other holder is
        // returned as is.
        if (_persistence_proc_vh.isCoordinatedWithProperty() || _persistence_proc_vh.isNewlyWeavedValueHolder()) {
            Proc currentProc = _persistence_get_proc();
            if (currentProc != _persistence_proc_vh.getValue()) {
                _persistence_set_proc(currentProc);
            }
        }
        return _persistence_proc_vh;
    }

    protected void _persistence_set_proc_vh(WeavedAttributeValueHolderInterface value) {
        _persistence_proc_vh = value;
        // If the incoming holder is instantiated, its value is copied into the field through
        // _persistence_set_proc only when it is a different object, so the change is tracked.
        if (_persistence_proc_vh.isInstantiated()) {
            Proc currentProc = _persistence_get_proc();
            if (currentProc != _persistence_proc_vh.getValue()) {
                _persistence_set_proc(((Proc) _persistence_proc_vh.getValue()));
            }
        } else {
            // A holder that is not instantiated leaves the field null; the next
            // _persistence_get_proc call fills the field from the holder.
            this.proc = null;
        }
    }

    protected Proc _persistence_get_proc() {
        _persistence_checkFetched("proc");
        _persistence_initialize_proc_vh();
        // Every read overwrites the field with the holder's value, which keeps the field a copy of
        // the holder.
        this.proc = ((Proc) _persistence_proc_vh.getValue());
        return this.proc;
    }

    protected void _persistence_set_proc(Proc value) {
        _persistence_checkFetchedForSet("proc");
        _persistence_initialize_proc_vh();
        // Refreshing the field from the holder before the change event makes the holder's value
        // the reported old value. For example, if the holder holds P1 and the field holds null,
        // the event reports P1 to P2, not null to P2.
        this.proc = ((Proc) _persistence_proc_vh.getValue());
        _persistence_propertyChange("proc", this.proc, value);
        this.proc = value;
        // The holder is updated after the field, so both copies end equal to value and a later
        // read returns it.
        _persistence_proc_vh.setValue(value);
    }

    protected Boolean _persistence_get_mailEnabled() {
        _persistence_checkFetched("mailEnabled");
        return this.mailEnabled;
    }

    protected void _persistence_set_mailEnabled(Boolean value) {
        // The fetch check comes before the change event, so a write to an attribute left out of a
        // fetch group is checked before anything is recorded.
        _persistence_checkFetchedForSet("mailEnabled");
        _persistence_propertyChange("mailEnabled", this.mailEnabled, value);
        this.mailEnabled = value;
    }

    protected java.lang.String _persistence_get_activityName() {
        _persistence_checkFetched("activityName");
        return this.activityName;
    }

    /**
     * Follows the same order as the mailEnabled setter: fetch check, then change event with the
     * old field value, then the assignment.
     */
    protected void _persistence_set_activityName(java.lang.String value) {
        _persistence_checkFetchedForSet("activityName");
        _persistence_propertyChange("activityName", this.activityName, value);
        this.activityName = value;
    }


}
