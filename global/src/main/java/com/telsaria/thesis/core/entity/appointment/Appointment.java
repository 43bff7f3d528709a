/*
 * Persists an appointment that points to one appointment type and two scripts, carries a nullable
 * integer order, and owns lists of users and condition values. Every public getter and setter goes
 * through a protected _persistence_ accessor, which first checks the attribute against the loaded
 * fetch group. For the three to-one references, that accessor also keeps the plain field in step
 * with a value holder, and the holder's value wins on each accessor read. The public setter then
 * compares the values read before and after the write and raises propertyChanged only on a real
 * change. The untyped _persistence_get and _persistence_set skip those checks,
 * _persistence_post_clone detaches copies, and compareTo sorts by order.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;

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

/**
 * The persistence interfaces are served by the _persistence_ methods below and by inherited state
 * they touch, such as _persistence_listener, _persistence_fetchGroup, _persistence_session and
 * _persistence_primaryKey.
 */
@Entity(name = "am$Appointment")
@Table(name = "AM_APPOINTMENT")
public class Appointment extends StandardEntity implements Comparable<Appointment>, PersistenceWeaved,
        PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking,
        CubaEnhanced {
    private static final long serialVersionUID = 4717791087946429835L;

    /**
     * DENY refuses deletion of an AppointmentType while any appointment still references it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "APPOINTMENT_TYPE_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected AppointmentType appointmentType;

    /**
     * Users and condition values are compositions owned by this appointment and map back through
     * their "appointment" field.
     */
    @OneToMany(mappedBy = "appointment", fetch = FetchType.LAZY)
    @Composition
    protected List<AppointmentUser> appointmentUsers;

    @OneToMany(mappedBy = "appointment", fetch = FetchType.LAZY)
    @Composition
    protected List<ConditionValue> conditionValues;

    /**
     * Nullable, but compareTo unboxes it, so any appointment that gets sorted needs a value here.
     */
    @Column(name = "ORDER_VALUE")
    protected Integer order;

    /**
     * Condition and participant scripts are two separate references to the same entity type, each
     * blocking deletion of its script.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONDITION_SCRIPT_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected AppointmentScript conditionScript;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARTICIPANT_SCRIPT_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected AppointmentScript participantScript;

    /**
     * These value holders back the lazy to-one references. The plain fields are only a cache of
     * the holder's value.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_appointmentType_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_participantScript_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_conditionScript_vh;

    /**
     * Reads through the fetch-group check and the value holder, so it throws for an unfetched
     * attribute and may load the type lazily on first access.
     */
    public AppointmentType getAppointmentType() {
        return _persistence_get_appointmentType();
    }

    /**
     * The old and new values are both read through the getter, so they come from the value holder.
     * A change event fires only when InstanceUtils reports them as different.
     */
    public void setAppointmentType(AppointmentType appointmentType) {
        // The old value is captured before the write. The new value is read back afterwards, so
        // the event reports what the holder actually stores rather than just the argument.
        AppointmentType oldValue = getAppointmentType();
        _persistence_set_appointmentType(appointmentType);
        AppointmentType newValue = getAppointmentType();
        // This is a second notification channel: _persistence_set_appointmentType has already
        // reported the change through _persistence_propertyChange, and this call informs the
        // instance's own property listeners.
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("appointmentType", oldValue, newValue);
        }
    }

    /**
     * Returns the stored list itself, not a copy. Adding to or removing from it bypasses the
     * setter and raises no propertyChanged event.
     */
    public List<ConditionValue> getConditionValues() {
        return _persistence_get_conditionValues();
    }

    /**
     * Raw List is used because the protected accessors work with untyped lists. The comparison
     * still decides whether an event fires.
     */
    public void setConditionValues(List<ConditionValue> conditionValues) {
        List oldValue = getConditionValues();
        _persistence_set_conditionValues(conditionValues);
        List newValue = getConditionValues();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("conditionValues", oldValue, newValue);
        }
    }

    public List<AppointmentUser> getAppointmentUsers() {
        return _persistence_get_appointmentUsers();
    }

    /**
     * Replacing the whole list is the only change to users that this class reports. Edits made
     * inside the list are not seen here.
     */
    public void setAppointmentUsers(List<AppointmentUser> appointmentUsers) {
        List oldValue = getAppointmentUsers();
        _persistence_set_appointmentUsers(appointmentUsers);
        List newValue = getAppointmentUsers();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("appointmentUsers", oldValue, newValue);
        }
    }

    public Integer getOrder() {
        return _persistence_get_order();
    }

    /**
     * There is no holder for order, so old and new come straight from the field after the fetch
     * check.
     */
    public void setOrder(Integer order) {
        Integer oldValue = getOrder();
        _persistence_set_order(order);
        Integer newValue = getOrder();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("order", oldValue, newValue);
        }
    }

    /**
     * Same holder-backed read as the appointment type, so an unfetched conditionScript throws
     * here.
     */
    public AppointmentScript getConditionScript() {
        return _persistence_get_conditionScript();
    }

    public void setConditionScript(AppointmentScript conditionScript) {
        AppointmentScript oldValue = getConditionScript();
        _persistence_set_conditionScript(conditionScript);
        AppointmentScript newValue = getConditionScript();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("conditionScript", oldValue, newValue);
        }
    }

    public AppointmentScript getParticipantScript() {
        return _persistence_get_participantScript();
    }

    /**
     * The participant script follows the same read, write, read and compare sequence as the other
     * reference setters, with its own holder and event name.
     */
    public void setParticipantScript(AppointmentScript participantScript) {
        AppointmentScript oldValue = getParticipantScript();
        _persistence_set_participantScript(participantScript);
        AppointmentScript newValue = getParticipantScript();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance) this).propertyChanged("participantScript", oldValue, newValue);
        }
    }

    /**
     * Both orders must be non-null, because unboxing null throws NullPointerException. With orders
     * 10 and 30 the result is -20, so the lower order sorts first.
     */
    @Override
    public int compareTo(Appointment o) {
        // Equal orders return 0. A TreeSet or TreeMap using this ordering therefore treats two
        // appointments with the same order as one key.
        return this.getOrder() - o.getOrder();
    }

    /**
     * The holders are cloned so the copy and the original do not share lazy-load state. Listener,
     * fetch group, session and primary key are cleared, so the copy starts detached.
     */
    @Override
    public Object _persistence_post_clone() {
        // super runs first so inherited clone handling finishes before this class replaces its
        // holders and clears the shared persistence fields.
        super._persistence_post_clone();
        if (_persistence_appointmentType_vh != null) {
            // The holder clone gives the copy its own holder, so setting a reference on the copy
            // does not change the original's holder.
            _persistence_appointmentType_vh = (WeavedAttributeValueHolderInterface) _persistence_appointmentType_vh.clone();
        }
        if (_persistence_participantScript_vh != null) {
            _persistence_participantScript_vh = (WeavedAttributeValueHolderInterface) _persistence_participantScript_vh.clone();
        }
        if (_persistence_conditionScript_vh != null) {
            _persistence_conditionScript_vh = (WeavedAttributeValueHolderInterface) _persistence_conditionScript_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        // Returns the same object it was called on, now adjusted, not a further copy.
        return this;
    }

    /**
     * The argument is ignored. The result is an empty instance with no holders, which are created
     * lazily by the initialize methods.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new Appointment();
    }

    /**
     * Raw field access with no fetch check and no value holder sync. Names are compared by
     * reference, so only the identical String instance matches. Anything else falls through to
     * super.
     */
    @Override
    public Object _persistence_get(String s) {
        if (s == "appointmentType") {
            // This is only the cached field. After _persistence_set_appointmentType_vh installs an
            // uninstantiated holder, the field is null here even though the holder can still load
            // a value.
            return appointmentType;
        }
        if (s == "appointmentUsers") {
            return appointmentUsers;
        }
        if (s == "participantScript") {
            return participantScript;
        }
        if (s == "conditionValues") {
            return conditionValues;
        }
        if (s == "conditionScript") {
            return conditionScript;
        }
        if (s == "order") {
            return order;
        }
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        if (s == "appointmentType") {
            // Only the field is written. For the three holder-backed references, the next call to
            // the protected getter replaces this value with the holder's value.
            appointmentType = (AppointmentType) o;
            return;
        }
        if (s == "appointmentUsers") {
            appointmentUsers = (List) o;
            return;
        }
        if (s == "participantScript") {
            participantScript = (AppointmentScript) o;
            return;
        }
        if (s == "conditionValues") {
            conditionValues = (List) o;
            return;
        }
        if (s == "conditionScript") {
            conditionScript = (AppointmentScript) o;
            return;
        }
        if (s == "order") {
            order = (Integer) o;
            return;
        }
        // Names not matched above, including equal strings that are not the same instance, are
        // handled by the inherited entity fields.
        super._persistence_set(s, o);
    }

    /**
     * Creates the holder on first use, wrapping whatever the field holds now. The newly-weaved
     * flag makes the vh getter sync it before returning.
     */
    protected void _persistence_initialize_appointmentType_vh() {
        if (_persistence_appointmentType_vh == null) {
            // The holder wraps the current field value, which may be null. From then on reads take
            // the value from the holder.
            _persistence_appointmentType_vh = new ValueHolder(appointmentType);
            _persistence_appointmentType_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * When the holder is coordinated with the property or was just created, the current property
     * value is pushed into it if the two references differ.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_appointmentType_vh() {
        _persistence_initialize_appointmentType_vh();
        if (_persistence_appointmentType_vh.isCoordinatedWithProperty()
                || _persistence_appointmentType_vh.isNewlyWeavedValueHolder()) {
            // Reading through the getter runs the fetch check and refreshes the field from the
            // holder before the comparison below.
            AppointmentType type = _persistence_get_appointmentType();
            if (type != _persistence_appointmentType_vh.getValue()) {
                _persistence_set_appointmentType(type);
            }
        }
        return _persistence_appointmentType_vh;
    }

    /**
     * An instantiated holder's value is copied into the field through the setter, so a change
     * event fires. An uninstantiated holder clears the field, leaving the next get to read through
     * the holder.
     */
    protected void _persistence_set_appointmentType_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_appointmentType_vh = wavhi;
        // An instantiated holder already has its value in memory, so reading it here does not
        // start a load.
        if (wavhi.isInstantiated()) {
            AppointmentType type = _persistence_get_appointmentType();
            Object value = wavhi.getValue();
            if (type != value) {
                _persistence_set_appointmentType((AppointmentType) value);
            }
        } else {
            appointmentType = null;
        }
    }

    /**
     * Throws if the attribute lies outside the loaded fetch group. The holder's value always
     * overwrites the field.
     */
    protected AppointmentType _persistence_get_appointmentType() {
        _persistence_checkFetched("appointmentType");
        _persistence_initialize_appointmentType_vh();
        // If the holder was installed uninstantiated through the vh setter, this getValue call is
        // where the reference may be loaded.
        appointmentType = (AppointmentType) _persistence_appointmentType_vh.getValue();
        return appointmentType;
    }

    /**
     * The field is refreshed from the holder first, so the change event reports the real prior
     * value rather than a stale cache. Field and holder are then set together to keep them in
     * step.
     */
    protected void _persistence_set_appointmentType(AppointmentType appointmentType) {
        // The fetch check comes first, so a rejected set leaves both the field and the holder
        // untouched.
        _persistence_checkFetchedForSet("appointmentType");
        _persistence_initialize_appointmentType_vh();
        this.appointmentType = (AppointmentType) _persistence_appointmentType_vh.getValue();
        // The first argument is the value just refreshed from the holder. For example, a stale
        // field of null with a holder value of X reports X as the old value.
        _persistence_propertyChange("appointmentType", this.appointmentType, appointmentType);
        this.appointmentType = appointmentType;
        // The holder is updated last, so the field and the holder agree after the call and later
        // reads return the new value.
        _persistence_appointmentType_vh.setValue(appointmentType);
    }

    /**
     * Collections have no value holder here. Only the fetch-group check guards access.
     */
    protected List _persistence_get_appointmentUsers() {
        _persistence_checkFetched("appointmentUsers");
        return appointmentUsers;
    }

    protected void _persistence_set_appointmentUsers(List appointmentUsers) {
        _persistence_checkFetchedForSet("appointmentUsers");
        // Without a holder, the old value comes directly from the field, so no refresh step is
        // needed before the change is reported.
        _persistence_propertyChange("appointmentUsers", this.appointmentUsers, appointmentUsers);
        this.appointmentUsers = appointmentUsers;
    }

    /**
     * Same holder lifecycle as appointmentType, for participantScript. The holder starts from the
     * field and is flagged as newly created.
     */
    protected void _persistence_initialize_participantScript_vh() {
        if (_persistence_participantScript_vh == null) {
            _persistence_participantScript_vh = new ValueHolder(participantScript);
            _persistence_participantScript_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_participantScript_vh() {
        _persistence_initialize_participantScript_vh();
        // A coordinated or new holder gets the property value pushed into it before the holder is
        // handed out.
        if (_persistence_participantScript_vh.isCoordinatedWithProperty()
                || _persistence_participantScript_vh.isNewlyWeavedValueHolder()) {
            AppointmentScript script = _persistence_get_participantScript();
            if (script != _persistence_participantScript_vh.getValue()) {
                _persistence_set_participantScript(script);
            }
        }
        return _persistence_participantScript_vh;
    }

    protected void _persistence_set_participantScript_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_participantScript_vh = wavhi;
        // Only an instantiated holder is read. An uninstantiated one is kept without loading, and
        // the cached field is dropped.
        if (wavhi.isInstantiated()) {
            AppointmentScript script = _persistence_get_participantScript();
            Object value = wavhi.getValue();
            if (script != value) {
                _persistence_set_participantScript((AppointmentScript) value);
            }
        } else {
            participantScript = null;
        }
    }

    protected AppointmentScript _persistence_get_participantScript() {
        _persistence_checkFetched("participantScript");
        _persistence_initialize_participantScript_vh();
        // The field is overwritten with the holder value on every call, so a value placed by
        // _persistence_set is lost here.
        participantScript = (AppointmentScript) _persistence_participantScript_vh.getValue();
        return participantScript;
    }

    protected void _persistence_set_participantScript(AppointmentScript participantScript) {
        _persistence_checkFetchedForSet("participantScript");
        _persistence_initialize_participantScript_vh();
        // The refresh before the event gives the listener the true prior script rather than a
        // possibly stale cached one.
        this.participantScript = (AppointmentScript) _persistence_participantScript_vh.getValue();
        _persistence_propertyChange("participantScript", this.participantScript, participantScript);
        this.participantScript = participantScript;
        _persistence_participantScript_vh.setValue(participantScript);
    }

    protected List _persistence_get_conditionValues() {
        _persistence_checkFetched("conditionValues");
        // The field is returned as is, so an unloaded or never-set list comes back as null.
        return conditionValues;
    }

    protected void _persistence_set_conditionValues(List conditionValues) {
        _persistence_checkFetchedForSet("conditionValues");
        // Old and new lists are passed to the change listener before the field is replaced.
        _persistence_propertyChange("conditionValues", this.conditionValues, conditionValues);
        this.conditionValues = conditionValues;
    }

    protected void _persistence_initialize_conditionScript_vh() {
        if (_persistence_conditionScript_vh == null) {
            // This third holder follows the same lazy creation pattern. Until a holder accessor is
            // called, the conditionScript field is the only copy of the value.
            _persistence_conditionScript_vh = new ValueHolder(conditionScript);
            _persistence_conditionScript_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_conditionScript_vh() {
        _persistence_initialize_conditionScript_vh();
        if (_persistence_conditionScript_vh.isCoordinatedWithProperty()
                || _persistence_conditionScript_vh.isNewlyWeavedValueHolder()) {
            AppointmentScript script = _persistence_get_conditionScript();
            if (script != _persistence_conditionScript_vh.getValue()) {
                // This keeps a coordinated holder in step with the value the getter just
                // refreshed.
                _persistence_set_conditionScript(script);
            }
        }
        return _persistence_conditionScript_vh;
    }

    protected void _persistence_set_conditionScript_vh(WeavedAttributeValueHolderInterface wavhi) {
        _persistence_conditionScript_vh = wavhi;
        if (wavhi.isInstantiated()) {
            AppointmentScript script = _persistence_get_conditionScript();
            Object value = wavhi.getValue();
            if (script != value) {
                _persistence_set_conditionScript((AppointmentScript) value);
            }
        } else {
            // Clearing the field means the next _persistence_get_conditionScript reads from the
            // new holder, and any lazy load happens at that point.
            conditionScript = null;
        }
    }

    protected AppointmentScript _persistence_get_conditionScript() {
        _persistence_checkFetched("conditionScript");
        _persistence_initialize_conditionScript_vh();
        // The cast assumes the holder contains an AppointmentScript. Any other value throws
        // ClassCastException here.
        conditionScript = (AppointmentScript) _persistence_conditionScript_vh.getValue();
        return conditionScript;
    }

    protected void _persistence_set_conditionScript(AppointmentScript conditionScript) {
        _persistence_checkFetchedForSet("conditionScript");
        _persistence_initialize_conditionScript_vh();
        this.conditionScript = (AppointmentScript) _persistence_conditionScript_vh.getValue();
        _persistence_propertyChange("conditionScript", this.conditionScript, conditionScript);
        this.conditionScript = conditionScript;
        // Field and holder end up with the same script, matching the state the getter expects.
        _persistence_conditionScript_vh.setValue(conditionScript);
    }

    /**
     * Same shape as the collections: fetch check only, no holder.
     */
    protected Integer _persistence_get_order() {
        _persistence_checkFetched("order");
        return order;
    }

    /**
     * Stores null as given. compareTo would then fail when it unboxes this value.
     */
    protected void _persistence_set_order(Integer order) {
        _persistence_checkFetchedForSet("order");
        // The old order is taken from the field before the write, so the listener sees the
        // previous and new values.
        _persistence_propertyChange("order", this.order, order);
        this.order = order;
    }
}
