/*
 * Maps a scheduled-task record to the TM_SCHEDULE_TASK table, holding a name, a description, a
 * start-if-failed flag, an owning organization, a substituted creator and three lazily loaded
 * child lists of triggers, actions and tasks. The public getters and setters delegate to the
 * _persistence_ accessors, which check that an attribute was fetched and report each write to
 * EclipseLink change tracking. The public setters then read the value back and raise the entity's
 * own propertyChanged event only when it really changed. The two to-one references, organization
 * and substitutedCreator, are also kept in value holders that the accessors keep in step with the
 * plain fields, and _persistence_get and _persistence_set give access to all eight attributes by
 * name.
 */
package com.telsaria.thesis.core.entity.schedule;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.BelongOrganization;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Task;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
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

@Table(name = "TM_SCHEDULE_TASK")
@Entity(name = "tm$ScheduleTask")
@EnableRestore
@TrackEditScreenHistory
@NamePattern("%s|name")
@Listeners("thesis_BelongOrganizationEntityListener")
public class ScheduleTask extends StandardEntity implements BelongOrganization, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 6707204474261097253L;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_organization_vh;

    /**
     * Plays the same lazy-holder role for substitutedCreator and is created on first access by
     * _persistence_initialize_substitutedCreator_vh.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_substitutedCreator_vh;

    /**
     * Runs on an already copied object. Each non-null holder is cloned so the copy does not share
     * holders with the source. The inherited listener, fetch group, session and primary key
     * references are then cleared, so the copy starts detached from the source's tracking state.
     */
    @Override
    public Object _persistence_post_clone(){super._persistence_post_clone(); if (_persistence_organization_vh != null) {this._persistence_organization_vh = (WeavedAttributeValueHolderInterface) this._persistence_organization_vh.clone();}; if (_persistence_substitutedCreator_vh != null) {this._persistence_substitutedCreator_vh = (WeavedAttributeValueHolderInterface) this._persistence_substitutedCreator_vh.clone();}; this._persistence_listener = null; this._persistence_fetchGroup = null; this._persistence_session = null; this._persistence_primaryKey = null; return this;}

    /**
     * The parent argument is ignored, and each call returns a fresh empty instance whose
     * startIfFailed is already true.
     */
    public Object _persistence_new(PersistenceObject parent){return new ScheduleTask();}

    // attribute names are interned constants, so identity comparison is intended
    @Override
    public Object _persistence_get(String attributeName){if (attributeName == "description") {return this.description;}; if (attributeName == "scheduleTriggers") {return this.scheduleTriggers;}; if (attributeName == "organization") {return this.organization;}; if (attributeName == "name") {return this.name;}; if (attributeName == "startIfFailed") {return this.startIfFailed;}; if (attributeName == "substitutedCreator") {return this.substitutedCreator;}; if (attributeName == "scheduleActions") {return this.scheduleActions;}; if (attributeName == "tasks") {return this.tasks;}; return super._persistence_get(attributeName);}

    /**
     * Dispatches on the attribute name in the same way as _persistence_get and casts the value to
     * the field's type, so a value of the wrong type throws ClassCastException. Names not matched
     * here go to the superclass.
     */
    @Override
    public void _persistence_set(String attributeName, Object value){if (attributeName == "description") {this.description = (String)value; return;}; if (attributeName == "scheduleTriggers") {this.scheduleTriggers = (List)value; return;}; if (attributeName == "organization") {this.organization = (Organization)value; return;}; if (attributeName == "name") {this.name = (String)value; return;}; if (attributeName == "startIfFailed") {this.startIfFailed = (Boolean)value; return;}; if (attributeName == "substitutedCreator") {this.substitutedCreator = (User)value; return;}; if (attributeName == "scheduleActions") {this.scheduleActions = (List)value; return;}; if (attributeName == "tasks") {this.tasks = (List)value; return;}; super._persistence_set(attributeName, value);}

    /**
     * Each plain attribute follows one pattern. The getter checks that the attribute was fetched
     * before returning the field. The setter checks that it may be written, passes old and new
     * values to _persistence_propertyChange while the old value is still in the field, and only
     * then assigns.
     */
    protected String _persistence_get_description(){this._persistence_checkFetched("description"); return this.description;}

    protected void _persistence_set_description(String _persistence_v){this._persistence_checkFetchedForSet("description"); this._persistence_propertyChange("description", this.description, _persistence_v); this.description = _persistence_v;}

    protected List _persistence_get_scheduleTriggers(){this._persistence_checkFetched("scheduleTriggers"); return this.scheduleTriggers;}

    protected void _persistence_set_scheduleTriggers(List _persistence_v){this._persistence_checkFetchedForSet("scheduleTriggers"); this._persistence_propertyChange("scheduleTriggers", this.scheduleTriggers, _persistence_v); this.scheduleTriggers = _persistence_v;}

    /**
     * Creates the holder lazily around whatever the field holds now. It is flagged as newly
     * created so that _persistence_get_organization_vh resynchronizes it on first request.
     */
    protected void _persistence_initialize_organization_vh() {if (_persistence_organization_vh == null) {_persistence_organization_vh = new ValueHolder(organization); _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);}}

    /**
     * Before handing out the holder, reads the current organization. If that value is not the same
     * object the holder contains, it is pushed through the setter, so callers never get a holder
     * that disagrees with the field.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {_persistence_initialize_organization_vh(); if (_persistence_organization_vh.isCoordinatedWithProperty() || _persistence_organization_vh.isNewlyWeavedValueHolder()) {Organization _persistence_new_organization = _persistence_get_organization(); if (_persistence_new_organization != _persistence_organization_vh.getValue()) {_persistence_set_organization(_persistence_new_organization);}} return _persistence_organization_vh;}

    /**
     * Installs a holder supplied from outside. If the holder is already instantiated, the field is
     * aligned with the holder's value. Otherwise the field is cleared to null and the value is
     * left for the holder to supply on the next read.
     */
    protected void _persistence_set_organization_vh(WeavedAttributeValueHolderInterface _persistence_v_organization_vh){this._persistence_organization_vh = _persistence_v_organization_vh; if (_persistence_v_organization_vh.isInstantiated()) {Organization _persistence_new_organization = _persistence_get_organization(); Object _persistence_old_organization = _persistence_v_organization_vh.getValue(); if (_persistence_new_organization != _persistence_old_organization) {_persistence_set_organization((Organization)_persistence_old_organization);}} else {this.organization = null;}}

    /**
     * The holder, not the field, is the source of truth. Each read copies the holder's value into
     * the field before returning it, so a field cleared by _persistence_set_organization_vh is
     * refilled here.
     */
    protected Organization _persistence_get_organization(){this._persistence_checkFetched("organization"); _persistence_initialize_organization_vh(); this.organization = (Organization)_persistence_organization_vh.getValue(); return this.organization;}

    /**
     * Refreshes the field from the holder before reporting the change, so the old value sent to
     * change tracking is the holder's current value rather than a stale field. Both field and
     * holder are then set to the new organization, so they agree afterwards.
     */
    protected void _persistence_set_organization(Organization _persistence_v){this._persistence_checkFetchedForSet("organization"); _persistence_initialize_organization_vh(); this.organization = (Organization)_persistence_organization_vh.getValue(); this._persistence_propertyChange("organization", this.organization, _persistence_v); this.organization = _persistence_v; _persistence_organization_vh.setValue(_persistence_v);}

    protected String _persistence_get_name(){this._persistence_checkFetched("name"); return this.name;}

    protected void _persistence_set_name(String _persistence_v){this._persistence_checkFetchedForSet("name"); this._persistence_propertyChange("name", this.name, _persistence_v); this.name = _persistence_v;}

    protected Boolean _persistence_get_startIfFailed(){this._persistence_checkFetched("startIfFailed"); return this.startIfFailed;}

    protected void _persistence_set_startIfFailed(Boolean _persistence_v){this._persistence_checkFetchedForSet("startIfFailed"); this._persistence_propertyChange("startIfFailed", this.startIfFailed, _persistence_v); this.startIfFailed = _persistence_v;}

    /**
     * Mirrors _persistence_initialize_organization_vh for the substitutedCreator user reference.
     */
    protected void _persistence_initialize_substitutedCreator_vh() {if (_persistence_substitutedCreator_vh == null) {_persistence_substitutedCreator_vh = new ValueHolder(substitutedCreator); _persistence_substitutedCreator_vh.setIsNewlyWeavedValueHolder(true);}}

    /**
     * Same synchronization as _persistence_get_organization_vh: if the holder's value differs from
     * the current user, the current user is written back through the setter.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_substitutedCreator_vh() {_persistence_initialize_substitutedCreator_vh(); if (_persistence_substitutedCreator_vh.isCoordinatedWithProperty() || _persistence_substitutedCreator_vh.isNewlyWeavedValueHolder()) {User _persistence_new_substitutedCreator = _persistence_get_substitutedCreator(); if (_persistence_new_substitutedCreator != _persistence_substitutedCreator_vh.getValue()) {_persistence_set_substitutedCreator(_persistence_new_substitutedCreator);}} return _persistence_substitutedCreator_vh;}

    /**
     * Same handling as _persistence_set_organization_vh: an instantiated holder is aligned with
     * the field, and an uninstantiated one clears the field to null.
     */
    protected void _persistence_set_substitutedCreator_vh(WeavedAttributeValueHolderInterface _persistence_v_substitutedCreator_vh){this._persistence_substitutedCreator_vh = _persistence_v_substitutedCreator_vh; if (_persistence_v_substitutedCreator_vh.isInstantiated()) {User _persistence_new_substitutedCreator = _persistence_get_substitutedCreator(); Object _persistence_old_substitutedCreator = _persistence_v_substitutedCreator_vh.getValue(); if (_persistence_new_substitutedCreator != _persistence_old_substitutedCreator) {_persistence_set_substitutedCreator((User)_persistence_old_substitutedCreator);}} else {this.substitutedCreator = null;}}

    protected User _persistence_get_substitutedCreator(){this._persistence_checkFetched("substitutedCreator"); _persistence_initialize_substitutedCreator_vh(); this.substitutedCreator = (User)_persistence_substitutedCreator_vh.getValue(); return this.substitutedCreator;}

    /**
     * Like _persistence_set_organization, reloads the old user from the holder before reporting
     * the change, then updates both the field and the holder.
     */
    protected void _persistence_set_substitutedCreator(User _persistence_v){this._persistence_checkFetchedForSet("substitutedCreator"); _persistence_initialize_substitutedCreator_vh(); this.substitutedCreator = (User)_persistence_substitutedCreator_vh.getValue(); this._persistence_propertyChange("substitutedCreator", this.substitutedCreator, _persistence_v); this.substitutedCreator = _persistence_v; _persistence_substitutedCreator_vh.setValue(_persistence_v);}

    protected List _persistence_get_scheduleActions(){this._persistence_checkFetched("scheduleActions"); return this.scheduleActions;}

    protected void _persistence_set_scheduleActions(List _persistence_v){this._persistence_checkFetchedForSet("scheduleActions"); this._persistence_propertyChange("scheduleActions", this.scheduleActions, _persistence_v); this.scheduleActions = _persistence_v;}

    protected List _persistence_get_tasks(){this._persistence_checkFetched("tasks"); return this.tasks;}

    protected void _persistence_set_tasks(List _persistence_v){this._persistence_checkFetchedForSet("tasks"); this._persistence_propertyChange("tasks", this.tasks, _persistence_v); this.tasks = _persistence_v;}

    @Column(name = "DESCRIPTION")
    protected String description;

    /**
     * The foreign key lives on the ScheduleTrigger side through its scheduleTask attribute.
     * CASCADE removes the triggers together with this task.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "scheduleTask")
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    protected List<ScheduleTrigger> scheduleTriggers;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    /**
     * Actions are owned like triggers: mapped from ScheduleAction.scheduleTask and removed by
     * CASCADE when this task is deleted.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "scheduleTask")
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    protected List<ScheduleAction> scheduleActions;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "scheduleTask")
    @Composition
    protected List<Task> tasks;

    @Column(name = "NAME")
    protected String name;

    /**
     * New instances start with true. The setter still accepts null, so readers of getStartIfFailed
     * must handle a null value.
     */
    @Column(name = "START_IF_FAILED")
    protected Boolean startIfFailed = true;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    public String getName() {
        return _persistence_get_name();
    }

    /**
     * The old value is read before the write and the new value after it, so the event carries what
     * was really stored. For example, setName("Daily") on a task already named "Daily" still
     * reports through _persistence_propertyChange, but propertyValueEquals returns true and
     * propertyChanged is not raised.
     */
    public void setName(String name) {
        String oldValue = getName();
        _persistence_set_name(name);
        String newValue = getName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("name", oldValue, newValue);
        }
    }

    public String getDescription() {
        return _persistence_get_description();
    }

    /**
     * Same read, write, read-back and compare sequence as setName, applied to description.
     */
    public void setDescription(String description) {
        String oldValue = getDescription();
        _persistence_set_description(description);
        String newValue = getDescription();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("description", oldValue, newValue);
        }
    }

    public List<ScheduleAction> getScheduleActions() {
        return _persistence_get_scheduleActions();
    }

    /**
     * The event compares the previous list with the new one through propertyValueEquals. Passing
     * the list already held therefore raises no propertyChanged event.
     */
    public void setScheduleActions(List<ScheduleAction> scheduleActions) {
        List<ScheduleAction> oldValue = getScheduleActions();
        _persistence_set_scheduleActions(scheduleActions);
        List<ScheduleAction> newValue = getScheduleActions();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("scheduleActions", oldValue, newValue);
        }
    }

    public List<ScheduleTrigger> getScheduleTriggers() {
        return _persistence_get_scheduleTriggers();
    }

    /**
     * Follows the setScheduleActions sequence for the trigger list.
     */
    public void setScheduleTriggers(List<ScheduleTrigger> scheduleTriggers) {
        List<ScheduleTrigger> oldValue = getScheduleTriggers();
        _persistence_set_scheduleTriggers(scheduleTriggers);
        List<ScheduleTrigger> newValue = getScheduleTriggers();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("scheduleTriggers", oldValue, newValue);
        }
    }

    public Boolean getStartIfFailed() {
        return _persistence_get_startIfFailed();
    }

    /**
     * Setting null over the default true gives old value true and new value null. These differ, so
     * propertyChanged("startIfFailed", true, null) is raised.
     */
    public void setStartIfFailed(Boolean startIfFailed) {
        Boolean oldValue = getStartIfFailed();
        _persistence_set_startIfFailed(startIfFailed);
        Boolean newValue = getStartIfFailed();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("startIfFailed", oldValue, newValue);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    /**
     * Writes through the value-holder setter, so both the holder and the field hold the new user
     * before newValue is read back for the comparison.
     */
    public void setSubstitutedCreator(User substitutedCreator) {
        User oldValue = getSubstitutedCreator();
        this._persistence_set_substitutedCreator(substitutedCreator);
        User newValue = getSubstitutedCreator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("substitutedCreator", oldValue, newValue);
        }
    }

    public List<Task> getTasks() {
    	 return _persistence_get_tasks();
    }

    /**
     * Same change-detection sequence as the other list setters, applied to the tasks list.
     */
    public void setTasks(List<Task> tasks) {
       List<Task> oldValue = getTasks();
       _persistence_set_tasks(tasks);
       List<Task> newValue = getTasks();
       if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
           propertyChanged("tasks", oldValue, newValue);
       }
    }

    @Override
    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    @Override
    public void setOrganization(Organization organization) {
        Organization oldValue = getOrganization();
        this._persistence_set_organization(organization);
        Organization newValue = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("organization", oldValue, newValue);
        }
    }
}
