/*
 * Defines the persistent fields shared by task cards: number, name and description, planned and
 * actual dates, effort and duration with their units, flags, priority, task type, organization and
 * linked projects. Most public setters follow one path: they read the old value through the
 * getter, write through a matching protected _persistence_set_ method that reports the raw change
 * to EclipseLink change tracking, read the value back, and fire propertyChanged only when the two
 * differ. The creation, planned-finish and actual-finish timestamp setters also store a copy cut
 * to midnight in a date-only twin column. While initCategoryFromTaskType is true, the task type
 * and the inherited category are kept as one object. The three lazy many-to-one references each
 * keep a value holder next to the field, and their getters read from that holder.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.enums.StartTaskType;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.time.DateUtils;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * A mapped superclass has no table of its own; each entity subclass takes on these column
 * mappings. The implemented interfaces expose the EclipseLink hooks for generic attribute access,
 * clone fixup, fetch groups, lazy value holders and change tracking. The protected _persistence_
 * methods further down provide those hooks.
 */
@MappedSuperclass
public class AbstractTask extends TsCard implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups,
        PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = -272732573957385357L;

    /**
     * Computed on every call and never stored, so it has no column. It looks up the TimeSource
     * bean through AppBeans at call time, so the application context must be available. For
     * example, a task planned to finish at 09:00 and read at 10:00 the same day is overdue unless
     * it is in Finished, while a task with no planned finish is never overdue.
     */
    @MetaProperty(related = "finishDateTimePlan")
    public Boolean getOverdue() {
        // Overdue only when all three hold: a planned finish time exists, it lies before the
        // current server time, and the card is not in the Finished state.
        return getFinishDateTimePlan() != null &&
                getFinishDateTimePlan().before(AppBeans.get(TimeSource.class).currentTimestamp()) &&
                !WfUtils.isCardInState(this, "Finished");
    }

    /**
     * The column holds the integer id, and StartTaskType.fromId turns it back into the enum. A new
     * task starts with the MANY_TASKS id from the field default.
     */
    public StartTaskType getStartTaskType() {
        return StartTaskType.fromId(_persistence_get_startTaskType());
    }

    /**
     * Only the id is stored, so a null argument leaves a null column. Old and new values are both
     * read back through getStartTaskType, so the change event compares enum values rather than raw
     * ids.
     */
    public void setStartTaskType(StartTaskType startTaskType) {
        StartTaskType oldValue = getStartTaskType();
        _persistence_set_startTaskType(startTaskType == null ? null : startTaskType.getId());
        StartTaskType newValue = getStartTaskType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("startTaskType", oldValue, newValue);
    }

    /**
     * Full creation timestamp. setCreateDateTime also keeps createDate in step with it.
     */
    @Column(name = "CREATE_DATETIME")
    protected Date createDateTime;

    /**
     * Date-only twin of createDateTime. Both setters that write it through the public API cut it
     * to midnight first.
     */
    @Column(name = "CREATE_DATE")
    @Temporal(TemporalType.DATE)
    protected Date createDate;

    /**
     * Writes the timestamp and its midnight twin in one call. For example, 18:20 is stored whole
     * in createDateTime, and 00:00 of the same day goes into createDate. The cut is made in the
     * JVM default time zone, because DateUtils.truncate works on a default Calendar. Only a
     * createDateTime event reaches propertyChanged listeners; the createDate change is reported to
     * change tracking alone.
     */
    public void setCreateDateTime(Date createDateTime) {
        Date oldValue = getCreateDateTime();
        _persistence_set_createDateTime(createDateTime);
        _persistence_set_createDate(createDateTime == null ? null : DateUtils.truncate(createDateTime, Calendar.DATE));
        Date newValue = getCreateDateTime();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("createDateTime", oldValue, newValue);
    }

    public Date getCreateDateTime() {
        return _persistence_get_createDateTime();
    }

    public void setCreateDate(Date value) {
        Date oldValue = getCreateDate();
        // Direct writes cut the value to the start of its day. For example, 14:37:05.120 is kept
        // as 00:00:00.000. This matches what setCreateDateTime stores in the same field.
        _persistence_set_createDate(value == null ? null : DateUtils.truncate(value, Calendar.DATE));
        // The value is read back after truncation. So if 00:00 of a day is already stored, passing
        // 14:37 of that same day stores the same value and fires no event.
        Date newValue = getCreateDate();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("createDate", oldValue, newValue);
    }

    public Date getCreateDate() {
        return _persistence_get_createDate();
    }

    @Column(name = "NUM", length = 50)
    protected String num;

    /**
     * Typical plain setter. Each setter of this shape fires at most one event, and setting the
     * value already stored fires none, because InstanceUtils.propertyValueEquals judges the two
     * values equal.
     */
    public void setNum(String value) {
        String oldValue = getNum();
        _persistence_set_num(value);
        String newValue = getNum();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("num", oldValue, newValue);
    }

    public String getNum() {
        return _persistence_get_num();
    }

    @Column(name = "TASK_NAME", length = 500)
    protected String taskName;

    public String getTaskName() {
        return _persistence_get_taskName();
    }

    public void setTaskName(String value) {
        String oldValue = getTaskName();
        _persistence_set_taskName(value);
        String newValue = getTaskName();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("taskName", oldValue, newValue);
    }

    @Lob
    @Column(name = "FULL_DESCR", length = 100000)
    protected String fullDescr;

    public void setFullDescr(String value) {
        String oldValue = getFullDescr();
        _persistence_set_fullDescr(value);
        String newValue = getFullDescr();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("fullDescr", oldValue, newValue);
    }

    public String getFullDescr() {
        return _persistence_get_fullDescr();
    }

    /**
     * Lazy reference. The getter refreshes this field from _persistence_priority_vh, so a direct
     * read of the field before that may see null or an outdated value.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRIORITY_ID")
    protected Priority priority;

    /**
     * getPriority reads through the value holder, so taking the old value here can load the
     * related Priority before it is replaced.
     */
    public void setPriority(Priority value) {
        Priority oldValue = getPriority();
        _persistence_set_priority(value);
        Priority newValue = getPriority();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("priority", oldValue, newValue);
    }

    public Priority getPriority() {
        return _persistence_get_priority();
    }

    /**
     * A new task starts at 0 rather than null. The setter takes any Integer, null included, as it
     * stands.
     */
    @Column(name = "PERCENT_COMPLETION")
    protected Integer percentCompletion = 0;

    public void setPercentCompletion(Integer value) {
        Integer oldValue = getPercentCompletion();
        _persistence_set_percentCompletion(value);
        Integer newValue = getPercentCompletion();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("percentCompletion", oldValue, newValue);
    }

    public Integer getPercentCompletion() {
        return _persistence_get_percentCompletion();
    }

    @Column(name = "LABOUR_INTENSITY", length = 3)
    protected Integer labourIntensity;

    public void setLabourIntensity(Integer value) {
        Integer oldValue = getLabourIntensity();
        _persistence_set_labourIntensity(value);
        Integer newValue = getLabourIntensity();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("labourIntensity", oldValue, newValue);
    }

    public Integer getLabourIntensity() {
        return _persistence_get_labourIntensity();
    }

    @Column(name = "DURATION", length = 3)
    protected Integer duration;

    public void setDuration(Integer value) {
        Integer oldValue = getDuration();
        _persistence_set_duration(value);
        Integer newValue = getDuration();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("duration", oldValue, newValue);
    }

    public Integer getDuration() {
        return _persistence_get_duration();
    }    

    /**
     * Planned finish timestamp. getOverdue compares it with the current time, and
     * setFinishDateTimePlan keeps finishDatePlan as its date-only twin.
     */
    @Column(name = "FINISH_DATETIME_PLAN")
    protected Date finishDateTimePlan;

    /**
     * For a plan of 17:45, finishDateTimePlan keeps 17:45 and finishDatePlan becomes 00:00 of that
     * day. A read at 18:00 that day makes getOverdue true, even though the date-only twin still
     * names the same day. Setting null clears both columns.
     */
    public void setFinishDateTimePlan(Date value) {
        Date oldValue = getFinishDateTimePlan();
        _persistence_set_finishDateTimePlan(value);
        // Keeps finishDatePlan equal to the start of the planned day. getOverdue reads this
        // timestamp, not that twin. No separate event is fired for finishDatePlan.
        _persistence_set_finishDatePlan(value == null ? null : DateUtils.truncate(value, Calendar.DATE));
        Date newValue = getFinishDateTimePlan();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("finishDateTimePlan", oldValue, newValue);
    }

    public Date getFinishDateTimePlan() {
        return _persistence_get_finishDateTimePlan();
    }     

    /**
     * Date-only column. Writing it through setFinishDatePlan changes only this column and leaves
     * finishDateTimePlan as it was.
     */
    @Column(name = "FINISH_DATE_PLAN")
    @Temporal(TemporalType.DATE)
    protected Date finishDatePlan;

    public void setFinishDatePlan(Date value) {
        Date oldValue = getFinishDatePlan();
        // Calendar.DAY_OF_MONTH is the same field constant as Calendar.DATE, so this cut matches
        // the one in setFinishDateTimePlan. Both reduce the value to 00:00:00.000 of its day.
        _persistence_set_finishDatePlan(value == null ? null : DateUtils.truncate(value, Calendar.DAY_OF_MONTH));
        Date newValue = getFinishDatePlan();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("finishDatePlan", oldValue, newValue);
    }

    public Date getFinishDatePlan() {
        return _persistence_get_finishDatePlan();
    }

    /**
     * Actual finish timestamp. Its setter keeps finishDateFact as the midnight twin, in the same
     * way as the planned pair.
     */
    @Column(name = "FINISH_DATETIME_FACT")
    protected Date finishDateTimeFact;

    /**
     * Setting 23:59:59.999 stores that value here and 00:00:00.000 of the same day in
     * finishDateFact; null clears both columns. Only finishDateTimeFact is announced through
     * propertyChanged.
     */
    public void setFinishDateTimeFact(Date value) {
        Date oldValue = getFinishDateTimeFact();
        _persistence_set_finishDateTimeFact(value);
        _persistence_set_finishDateFact(value == null ? null : DateUtils.truncate(value, Calendar.DATE));
        Date newValue = getFinishDateTimeFact();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("finishDateTimeFact", oldValue, newValue);
    }

    public Date getFinishDateTimeFact() {
        return _persistence_get_finishDateTimeFact();
    }     

    /**
     * Date-only twin of finishDateTimeFact. Direct writes through setFinishDateFact also cut to
     * midnight but leave finishDateTimeFact unchanged.
     */
    @Column(name = "FINISH_DATE_FACT")
    @Temporal(TemporalType.DATE)
    protected Date finishDateFact;

    public void setFinishDateFact(Date value) {
        Date oldValue = getFinishDateFact();
        _persistence_set_finishDateFact(value == null ? null : DateUtils.truncate(value, Calendar.DAY_OF_MONTH));
        Date newValue = getFinishDateFact();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("finishDateFact", oldValue, newValue);
    }

    public Date getFinishDateFact() {
        return _persistence_get_finishDateFact();
    }

    /**
     * Unlike the creation and finish timestamps, this one has no date-only twin, so its setter
     * writes a single column.
     */
    @Column(name = "START_DATETIME_FACT")
    protected Date startDateTimeFact;

    public void setStartDateTimeFact(Date value) {
        Date oldValue = getStartDateTimeFact();
        _persistence_set_startDateTimeFact(value);
        Date newValue = getStartDateTimeFact();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("startDateTimeFact", oldValue, newValue);
    }

    public Date getStartDateTimeFact() {
        return _persistence_get_startDateTimeFact();
    }    

    /**
     * Starts as false on a new task. reassignEnabled, refuseEnabled and confirmRequired do the
     * same, while hidden has no initializer and starts as null.
     */
    @Column(name = "CONTROL_ENABLED")
    protected Boolean controlEnabled = false;

    public void setControlEnabled(Boolean value) {
        Boolean oldValue = getControlEnabled();
        _persistence_set_controlEnabled(value);
        Boolean newValue = getControlEnabled();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("controlEnabled", oldValue, newValue);
    }

    /**
     * Returns the Boolean as stored. A value set to null stays null, so callers that unbox it must
     * allow for that.
     */
    public Boolean getControlEnabled() {
        return _persistence_get_controlEnabled();
    }

    @Column(name = "REASSIGN_ENABLED")
    protected Boolean reassignEnabled = false;

    public void setReassignEnabled(Boolean value) {
        Boolean oldValue = getReassignEnabled();
        _persistence_set_reassignEnabled(value);
        Boolean newValue = getReassignEnabled();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("reassignEnabled", oldValue, newValue);
    }

    public Boolean getReassignEnabled() {
        return _persistence_get_reassignEnabled();
    }

    @Column(name = "REFUSE_ENABLED")
    protected Boolean refuseEnabled = false;

    public void setRefuseEnabled(Boolean value) {
        Boolean oldValue = getRefuseEnabled();
        _persistence_set_refuseEnabled(value);
        Boolean newValue = getRefuseEnabled();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("refuseEnabled", oldValue, newValue);
    }

    public Boolean getRefuseEnabled() {
        return _persistence_get_refuseEnabled();
    }

    /**
     * Lazy reference to the task type. While initCategoryFromTaskType is true, setTaskType and
     * setCategory store the same object here and as the inherited category.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_TYPE_ID")
    protected TaskType taskType;

    /**
     * When initCategoryFromTaskType is true, the write goes through setCategory, which stores the
     * type both here and as the category. When it is false, only taskType changes and the category
     * keeps its previous value. In both cases the event compares getTaskType before and after.
     * initCategoryFromTaskType must not be null, because the if statement unboxes it.
     */
    public void setTaskType(TaskType value) {
        TaskType oldValue = getTaskType();
        if (initCategoryFromTaskType)
            setCategory(value);
        else
            _persistence_set_taskType(value);
        TaskType newValue = getTaskType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("taskType", oldValue, newValue);
    }

    public TaskType getTaskType() {
        return _persistence_get_taskType();
    }

    /**
     * Accepts only null or a TaskType; any other Category throws before anything is written. With
     * initCategoryFromTaskType true, taskType is set first and then the inherited category, so
     * passing null clears both. Called directly, this path reports taskType to change tracking
     * only, not through propertyChanged; setTaskType fires that event itself.
     */
    @Override
    public void setCategory(Category category) {
        if ((category != null) && !(category instanceof TaskType))
            throw new IllegalArgumentException("Category of task must be instance of TaskType!");

        if (initCategoryFromTaskType)
            _persistence_set_taskType((TaskType) category);
        super.setCategory(category);
    }

    /**
     * Stored as the enum id string, and a new task uses the DAY id. getTimeUnit converts the
     * string back with TimeUnit.fromId.
     */
    @Column(name = "TIME_UNIT")
    protected String timeUnit = TimeUnit.DAY.getId();

    public void setTimeUnit(TimeUnit value) {
        TimeUnit oldValue = getTimeUnit();
        _persistence_set_timeUnit(value == null ? null : value.getId());
        TimeUnit newValue = getTimeUnit();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("timeUnit", oldValue, newValue);
    }

    public TimeUnit getTimeUnit() {
        return TimeUnit.fromId(_persistence_get_timeUnit());
    }

    /**
     * Uses the same string-id storage as timeUnit, but a new task defaults to the HOUR id.
     */
    @Column(name = "LABOUR_UNIT")
    protected String labourUnit = TimeUnit.HOUR.getId();

    public void setLabourUnit(TimeUnit labourUnit) {
        TimeUnit oldValue = getLabourUnit();
        _persistence_set_labourUnit(labourUnit == null ? null : labourUnit.getId());
        TimeUnit newValue = getLabourUnit();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("labourUnit", oldValue, newValue);
    }

    public TimeUnit getLabourUnit() {
        return TimeUnit.fromId(_persistence_get_labourUnit());
    }

    /**
     * Integer id of a StartTaskType. getStartTaskType and setStartTaskType convert between this id
     * and the enum.
     */
    @Column(name = "START_TASK_TYPE")
    protected Integer startTaskType = StartTaskType.MANY_TASKS.getId();

    /**
     * Many-to-many link through the TM_CARD_PROJECT table: CARD_ID refers to this task's ID and
     * PROJECT_ID to the project's ID. It is loaded lazily.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TM_CARD_PROJECT", joinColumns = @JoinColumn(name = "CARD_ID", referencedColumnName = "ID"),
            inverseJoinColumns = @JoinColumn(name = "PROJECT_ID", referencedColumnName = "ID"))
    @Composition
    protected Set<Project> projects;

    /**
     * The given Set reference is stored as it is, so later changes made through the caller's set
     * act on this task's collection.
     */
    public void setProjects(Set<Project> projects) {
        Set<Project> oldValue = getProjects();
        _persistence_set_projects(projects);
        Set<Project> newValue = getProjects();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("projects", oldValue, newValue);
    }

    public Set<Project> getProjects() {
        return _persistence_get_projects();
    }

    @Column(name = "CONFIRM_REQUIRED")
    protected Boolean confirmRequired = false;

    public void setConfirmRequired(Boolean value) {
        Boolean oldValue = getConfirmRequired();
        _persistence_set_confirmRequired(value);
        Boolean newValue = getConfirmRequired();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("confirmRequired", oldValue, newValue);
    }

    public Boolean getConfirmRequired() {
        return _persistence_get_confirmRequired();
    }

    /**
     * Lazy reference backed by _persistence_organization_vh, handled the same way as priority and
     * taskType.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    @Column(name = "HIDDEN")
    protected Boolean hidden;

    public Boolean getHidden() {
        return _persistence_get_hidden();
    }

    public void setHidden(Boolean hidden) {
        Boolean oldValue = getHidden();
        this._persistence_set_hidden(hidden);
        Boolean newValue = getHidden();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("hidden", oldValue, newValue);
    }

    public Organization getOrganization() {
        return _persistence_get_organization();
    }

    public void setOrganization(Organization organization) {
        Organization oldValue = getOrganization();
        this._persistence_set_organization(organization);
        Organization newValue = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue))
            propertyChanged("organization", oldValue, newValue);
    }

    /**
     * Not persisted, so each instance, including one made by _persistence_new, starts at true.
     * Task type and category stay tied together until this is switched off.
     */
    @SystemLevel
    @Transient
    protected Boolean initCategoryFromTaskType = true;

    /**
     * Takes effect only for later calls to setTaskType or setCategory. Switching it does not
     * change the task type or category already stored.
     */
    public void setInitCategoryFromTaskType(Boolean isInitCategoryFromTaskType) {
        this.initCategoryFromTaskType = isInitCategoryFromTaskType;
    }

    public Boolean getInitCategoryFromTaskType() {
        return this.initCategoryFromTaskType;
    }
    @Override
    public FieldInfoContainer getFieldInfoContainer() {
        return null;
    }

    /**
     * Value holder for the lazy taskType reference, and the source that _persistence_get_taskType
     * reads. The plain field is a copy refreshed on each read. It stays null until first access,
     * when the initialize method wraps the field's current value.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_taskType_vh;
    /**
     * Value holder for priority, used the same way as the taskType holder.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_priority_vh;
    /**
     * Value holder for organization, used the same way as the taskType holder.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_organization_vh;
    /**
     * Factory hook for the persistence layer. The factory argument is not used, and each call
     * returns a new AbstractTask with the field defaults applied.
     */
    @Override
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
        return new AbstractTask();
    }
    /**
     * Runs on a copy after cloning, after the superclass has done its own fixup. Each non-null
     * value holder is replaced by a clone, so the copy and the original no longer hold the same
     * holder instance.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_taskType_vh != null) {
            _persistence_taskType_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_taskType_vh.clone();
        }
        if (_persistence_priority_vh != null) {
            _persistence_priority_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_priority_vh.clone();
        }
        if (_persistence_organization_vh != null) {
            _persistence_organization_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_organization_vh.clone();
        }
        // The copy is cut loose from the original's change listener, fetch group, session and
        // primary key, so it starts with no tracking state.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    /**
     * Generic read by attribute name. It returns the raw field with no fetch check and no lazy
     * load, so taskType, priority and organization come back as whatever the field holds, which
     * may be null before the holder has been read. The checks use ==, so only a String instance
     * identical to these literals matches, such as an interned constant. Any other name goes to
     * the superclass.
     */
    @Override
    public Object _persistence_get(String attribute) {
        if (attribute == "startTaskType") {
            return this.startTaskType;
        }
        if (attribute == "projects") {
            return this.projects;
        }
        if (attribute == "hidden") {
            return this.hidden;
        }
        if (attribute == "labourUnit") {
            return this.labourUnit;
        }
        if (attribute == "num") {
            return this.num;
        }
        if (attribute == "percentCompletion") {
            return this.percentCompletion;
        }
        if (attribute == "duration") {
            return this.duration;
        }
        if (attribute == "taskType") {
            return this.taskType;
        }
        if (attribute == "finishDateFact") {
            return this.finishDateFact;
        }
        if (attribute == "controlEnabled") {
            return this.controlEnabled;
        }
        if (attribute == "confirmRequired") {
            return this.confirmRequired;
        }
        if (attribute == "finishDatePlan") {
            return this.finishDatePlan;
        }
        if (attribute == "createDate") {
            return this.createDate;
        }
        if (attribute == "timeUnit") {
            return this.timeUnit;
        }
        if (attribute == "startDateTimeFact") {
            return this.startDateTimeFact;
        }
        if (attribute == "reassignEnabled") {
            return this.reassignEnabled;
        }
        if (attribute == "labourIntensity") {
            return this.labourIntensity;
        }
        if (attribute == "priority") {
            return this.priority;
        }
        if (attribute == "finishDateTimePlan") {
            return this.finishDateTimePlan;
        }
        if (attribute == "finishDateTimeFact") {
            return this.finishDateTimeFact;
        }
        if (attribute == "createDateTime") {
            return this.createDateTime;
        }
        if (attribute == "refuseEnabled") {
            return this.refuseEnabled;
        }
        if (attribute == "organization") {
            return this.organization;
        }
        if (attribute == "taskName") {
            return this.taskName;
        }
        if (attribute == "fullDescr") {
            return this.fullDescr;
        }
        return super._persistence_get(attribute);
    }
    /**
     * Generic write by attribute name. It casts and assigns the raw field with no fetch check, no
     * change tracking and no propertyChanged, and it does not touch the value holders. A value of
     * the wrong type throws ClassCastException, and names not listed here go to the superclass.
     */
    @Override
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "startTaskType") {
            this.startTaskType = (Integer)value;
            return ;
        }
        if (attribute == "projects") {
            this.projects = (java.util.Set)value;
            return ;
        }
        if (attribute == "hidden") {
            this.hidden = (Boolean)value;
            return ;
        }
        if (attribute == "labourUnit") {
            this.labourUnit = (String)value;
            return ;
        }
        if (attribute == "num") {
            this.num = (String)value;
            return ;
        }
        if (attribute == "percentCompletion") {
            this.percentCompletion = (Integer)value;
            return ;
        }
        if (attribute == "duration") {
            this.duration = (Integer)value;
            return ;
        }
        if (attribute == "taskType") {
            this.taskType = (TaskType)value;
            return ;
        }
        if (attribute == "finishDateFact") {
            this.finishDateFact = (java.util.Date)value;
            return ;
        }
        if (attribute == "controlEnabled") {
            this.controlEnabled = (Boolean)value;
            return ;
        }
        if (attribute == "confirmRequired") {
            this.confirmRequired = (Boolean)value;
            return ;
        }
        if (attribute == "finishDatePlan") {
            this.finishDatePlan = (java.util.Date)value;
            return ;
        }
        if (attribute == "createDate") {
            this.createDate = (java.util.Date)value;
            return ;
        }
        if (attribute == "timeUnit") {
            this.timeUnit = (String)value;
            return ;
        }
        if (attribute == "startDateTimeFact") {
            this.startDateTimeFact = (java.util.Date)value;
            return ;
        }
        if (attribute == "reassignEnabled") {
            this.reassignEnabled = (Boolean)value;
            return ;
        }
        if (attribute == "labourIntensity") {
            this.labourIntensity = (Integer)value;
            return ;
        }
        if (attribute == "priority") {
            this.priority = (Priority)value;
            return ;
        }
        if (attribute == "finishDateTimePlan") {
            this.finishDateTimePlan = (java.util.Date)value;
            return ;
        }
        if (attribute == "finishDateTimeFact") {
            this.finishDateTimeFact = (java.util.Date)value;
            return ;
        }
        if (attribute == "createDateTime") {
            this.createDateTime = (java.util.Date)value;
            return ;
        }
        if (attribute == "refuseEnabled") {
            this.refuseEnabled = (Boolean)value;
            return ;
        }
        if (attribute == "organization") {
            this.organization = (Organization)value;
            return ;
        }
        if (attribute == "taskName") {
            this.taskName = (String)value;
            return ;
        }
        if (attribute == "fullDescr") {
            this.fullDescr = (String)value;
            return ;
        }
        super._persistence_set(attribute, value);
    }
    /**
     * The raw accessors for plain columns share one shape. The getter runs the inherited fetch
     * check for its attribute, then returns the field. The setter runs the write-side fetch check,
     * reports the old and new raw values to change tracking, and then assigns.
     */
    protected Integer _persistence_get_startTaskType() {
        this._persistence_checkFetched("startTaskType");
        return startTaskType;
    }
    protected void _persistence_set_startTaskType(Integer value) {
        this._persistence_checkFetchedForSet("startTaskType");
        this._persistence_propertyChange("startTaskType", this.startTaskType, value);
        this.startTaskType = value;
    }
    protected Set _persistence_get_projects() {
        this._persistence_checkFetched("projects");
        return projects;
    }
    protected void _persistence_set_projects(Set value) {
        this._persistence_checkFetchedForSet("projects");
        this._persistence_propertyChange("projects", this.projects, value);
        this.projects = value;
    }
    protected Boolean _persistence_get_hidden() {
        this._persistence_checkFetched("hidden");
        return hidden;
    }
    protected void _persistence_set_hidden(Boolean value) {
        this._persistence_checkFetchedForSet("hidden");
        this._persistence_propertyChange("hidden", this.hidden, value);
        this.hidden = value;
    }
    protected String _persistence_get_labourUnit() {
        this._persistence_checkFetched("labourUnit");
        return labourUnit;
    }
    protected void _persistence_set_labourUnit(String value) {
        this._persistence_checkFetchedForSet("labourUnit");
        this._persistence_propertyChange("labourUnit", this.labourUnit, value);
        this.labourUnit = value;
    }
    protected String _persistence_get_num() {
        this._persistence_checkFetched("num");
        return num;
    }
    protected void _persistence_set_num(String value) {
        this._persistence_checkFetchedForSet("num");
        this._persistence_propertyChange("num", this.num, value);
        this.num = value;
    }
    protected Integer _persistence_get_percentCompletion() {
        this._persistence_checkFetched("percentCompletion");
        return percentCompletion;
    }
    protected void _persistence_set_percentCompletion(Integer value) {
        this._persistence_checkFetchedForSet("percentCompletion");
        this._persistence_propertyChange("percentCompletion", this.percentCompletion, value);
        this.percentCompletion = value;
    }
    protected Integer _persistence_get_duration() {
        this._persistence_checkFetched("duration");
        return duration;
    }
    protected void _persistence_set_duration(Integer value) {
        this._persistence_checkFetchedForSet("duration");
        this._persistence_propertyChange("duration", this.duration, value);
        this.duration = value;
    }
    /**
     * Creates the holder only once, wrapping whatever the field holds at that moment. Marking it
     * newly created makes the next call to _persistence_get_taskType_vh sync it with the property.
     */
    protected void _persistence_initialize_taskType_vh() {
        if (_persistence_taskType_vh == null) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            _persistence_taskType_vh = new org.eclipse.persistence.indirection.ValueHolder(taskType);
            _persistence_taskType_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    /**
     * Hands the holder to the persistence layer. If the holder is coordinated with the property or
     * was just created, the current value is read and written back when it differs.
     */
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_taskType_vh() {
        _persistence_initialize_taskType_vh();
        if (_persistence_taskType_vh.isCoordinatedWithProperty()||_persistence_taskType_vh.isNewlyWeavedValueHolder()) {
            TaskType taskType = this._persistence_get_taskType();
            // != compares references, so an equal but distinct TaskType instance still triggers
            // the write-back.
            if (taskType != _persistence_taskType_vh.getValue()) {
                this._persistence_set_taskType(taskType);
            }
        }
        return _persistence_taskType_vh;
    }
    /**
     * Installs a holder supplied by the persistence layer. If it is already resolved, the field is
     * synced to its value. If not, the field is nulled so that no earlier value is mistaken for
     * the lazy one, and the next getter call resolves it through the holder.
     */
    protected void _persistence_set_taskType_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface value) {
        _persistence_taskType_vh = value;
        if (_persistence_taskType_vh.isInstantiated()) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            if (_persistence_get_taskType() != _persistence_taskType_vh.getValue()) {
                this._persistence_set_taskType(((TaskType)this._persistence_taskType_vh.getValue()));
            }
        } else {
            this.taskType = null;
        }
    }
    /**
     * Reads through the holder, which may load the related TaskType, and stores the result in the
     * field so the two agree after every read.
     */
    protected TaskType _persistence_get_taskType() {
        this._persistence_checkFetched("taskType");
        _persistence_initialize_taskType_vh();
        taskType = (TaskType) _persistence_taskType_vh.getValue();
        return taskType;
    }
    /**
     * The old value is reloaded from the holder before the change is reported, because the field
     * may be null or outdated while the holder is unresolved. Without this step, change tracking
     * would receive the wrong old value. The new value then goes into both the field and the
     * holder.
     */
    protected void _persistence_set_taskType(TaskType value) {
        this._persistence_checkFetchedForSet("taskType");
        _persistence_initialize_taskType_vh();
        taskType = (TaskType) _persistence_taskType_vh.getValue();
        this._persistence_propertyChange("taskType", this.taskType, value);
        this.taskType = value;
        _persistence_taskType_vh.setValue(value);
    }
    protected Date _persistence_get_finishDateFact() {
        this._persistence_checkFetched("finishDateFact");
        return finishDateFact;
    }
    protected void _persistence_set_finishDateFact(Date value) {
        this._persistence_checkFetchedForSet("finishDateFact");
        this._persistence_propertyChange("finishDateFact", this.finishDateFact, value);
        this.finishDateFact = value;
    }
    protected Boolean _persistence_get_controlEnabled() {
        this._persistence_checkFetched("controlEnabled");
        return controlEnabled;
    }
    protected void _persistence_set_controlEnabled(Boolean value) {
        this._persistence_checkFetchedForSet("controlEnabled");
        this._persistence_propertyChange("controlEnabled", this.controlEnabled, value);
        this.controlEnabled = value;
    }
    protected Boolean _persistence_get_confirmRequired() {
        this._persistence_checkFetched("confirmRequired");
        return confirmRequired;
    }
    protected void _persistence_set_confirmRequired(Boolean value) {
        this._persistence_checkFetchedForSet("confirmRequired");
        this._persistence_propertyChange("confirmRequired", this.confirmRequired, value);
        this.confirmRequired = value;
    }
    protected Date _persistence_get_finishDatePlan() {
        this._persistence_checkFetched("finishDatePlan");
        return finishDatePlan;
    }
    protected void _persistence_set_finishDatePlan(Date value) {
        this._persistence_checkFetchedForSet("finishDatePlan");
        this._persistence_propertyChange("finishDatePlan", this.finishDatePlan, value);
        this.finishDatePlan = value;
    }
    protected Date _persistence_get_createDate() {
        this._persistence_checkFetched("createDate");
        return createDate;
    }
    protected void _persistence_set_createDate(Date value) {
        this._persistence_checkFetchedForSet("createDate");
        this._persistence_propertyChange("createDate", this.createDate, value);
        this.createDate = value;
    }
    protected String _persistence_get_timeUnit() {
        this._persistence_checkFetched("timeUnit");
        return timeUnit;
    }
    protected void _persistence_set_timeUnit(String value) {
        this._persistence_checkFetchedForSet("timeUnit");
        this._persistence_propertyChange("timeUnit", this.timeUnit, value);
        this.timeUnit = value;
    }
    protected Date _persistence_get_startDateTimeFact() {
        this._persistence_checkFetched("startDateTimeFact");
        return startDateTimeFact;
    }
    protected void _persistence_set_startDateTimeFact(Date value) {
        this._persistence_checkFetchedForSet("startDateTimeFact");
        this._persistence_propertyChange("startDateTimeFact", this.startDateTimeFact, value);
        this.startDateTimeFact = value;
    }
    protected Boolean _persistence_get_reassignEnabled() {
        this._persistence_checkFetched("reassignEnabled");
        return reassignEnabled;
    }
    protected void _persistence_set_reassignEnabled(Boolean value) {
        this._persistence_checkFetchedForSet("reassignEnabled");
        this._persistence_propertyChange("reassignEnabled", this.reassignEnabled, value);
        this.reassignEnabled = value;
    }
    protected Integer _persistence_get_labourIntensity() {
        this._persistence_checkFetched("labourIntensity");
        return labourIntensity;
    }
    protected void _persistence_set_labourIntensity(Integer value) {
        this._persistence_checkFetchedForSet("labourIntensity");
        this._persistence_propertyChange("labourIntensity", this.labourIntensity, value);
        this.labourIntensity = value;
    }
    /**
     * Same lazy holder set-up as for taskType, applied to priority.
     */
    protected void _persistence_initialize_priority_vh() {
        if (_persistence_priority_vh == null) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            _persistence_priority_vh = new org.eclipse.persistence.indirection.ValueHolder(priority);
            _persistence_priority_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_priority_vh() {
        _persistence_initialize_priority_vh();
        if (_persistence_priority_vh.isCoordinatedWithProperty()||_persistence_priority_vh.isNewlyWeavedValueHolder()) {
            Priority priority = this._persistence_get_priority();
            if (priority != _persistence_priority_vh.getValue()) {
                this._persistence_set_priority(priority);
            }
        }
        return _persistence_priority_vh;
    }
    protected void _persistence_set_priority_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface value) {
        _persistence_priority_vh = value;
        if (_persistence_priority_vh.isInstantiated()) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            if (_persistence_get_priority() != _persistence_priority_vh.getValue()) {
                this._persistence_set_priority(((Priority)this._persistence_priority_vh.getValue()));
            }
        } else {
            this.priority = null;
        }
    }
    /**
     * Reads through the priority holder and copies the result into the field, as the taskType
     * getter does.
     */
    protected Priority _persistence_get_priority() {
        this._persistence_checkFetched("priority");
        _persistence_initialize_priority_vh();
        priority = (Priority) _persistence_priority_vh.getValue();
        return priority;
    }
    /**
     * As with taskType, the old value comes from the holder rather than the field, and both field
     * and holder receive the new value.
     */
    protected void _persistence_set_priority(Priority value) {
        this._persistence_checkFetchedForSet("priority");
        _persistence_initialize_priority_vh();
        priority = (Priority) _persistence_priority_vh.getValue();
        this._persistence_propertyChange("priority", this.priority, value);
        this.priority = value;
        _persistence_priority_vh.setValue(value);
    }
    protected Date _persistence_get_finishDateTimePlan() {
        this._persistence_checkFetched("finishDateTimePlan");
        return finishDateTimePlan;
    }
    protected void _persistence_set_finishDateTimePlan(Date value) {
        this._persistence_checkFetchedForSet("finishDateTimePlan");
        this._persistence_propertyChange("finishDateTimePlan", this.finishDateTimePlan, value);
        this.finishDateTimePlan = value;
    }
    protected Date _persistence_get_finishDateTimeFact() {
        this._persistence_checkFetched("finishDateTimeFact");
        return finishDateTimeFact;
    }
    protected void _persistence_set_finishDateTimeFact(Date value) {
        this._persistence_checkFetchedForSet("finishDateTimeFact");
        this._persistence_propertyChange("finishDateTimeFact", this.finishDateTimeFact, value);
        this.finishDateTimeFact = value;
    }
    protected Date _persistence_get_createDateTime() {
        this._persistence_checkFetched("createDateTime");
        return createDateTime;
    }
    protected void _persistence_set_createDateTime(Date value) {
        this._persistence_checkFetchedForSet("createDateTime");
        this._persistence_propertyChange("createDateTime", this.createDateTime, value);
        this.createDateTime = value;
    }
    protected Boolean _persistence_get_refuseEnabled() {
        this._persistence_checkFetched("refuseEnabled");
        return refuseEnabled;
    }
    protected void _persistence_set_refuseEnabled(Boolean value) {
        this._persistence_checkFetchedForSet("refuseEnabled");
        this._persistence_propertyChange("refuseEnabled", this.refuseEnabled, value);
        this.refuseEnabled = value;
    }
    /**
     * Same lazy holder set-up as for taskType, applied to organization.
     */
    protected void _persistence_initialize_organization_vh() {
        if (_persistence_organization_vh == null) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            _persistence_organization_vh = new org.eclipse.persistence.indirection.ValueHolder(organization);
            _persistence_organization_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_organization_vh() {
        _persistence_initialize_organization_vh();
        if (_persistence_organization_vh.isCoordinatedWithProperty()||_persistence_organization_vh.isNewlyWeavedValueHolder()) {
            Organization organization = this._persistence_get_organization();
            if (organization != _persistence_organization_vh.getValue()) {
                this._persistence_set_organization(organization);
            }
        }
        return _persistence_organization_vh;
    }
    /**
     * Resolved holders sync the field; unresolved ones null it until the next read goes through
     * the holder.
     */
    protected void _persistence_set_organization_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface value) {
        _persistence_organization_vh = value;
        if (_persistence_organization_vh.isInstantiated()) {
            // The call to any method on the bean would trigger instantiation.
            // We must call the internal get directly to bypass instantiation.
            if (_persistence_get_organization() != _persistence_organization_vh.getValue()) {
                this._persistence_set_organization(((Organization)this._persistence_organization_vh.getValue()));
            }
        } else {
            this.organization = null;
        }
    }
    protected Organization _persistence_get_organization() {
        this._persistence_checkFetched("organization");
        _persistence_initialize_organization_vh();
        organization = (Organization) _persistence_organization_vh.getValue();
        return organization;
    }
    /**
     * The old value is taken from the holder before the change is reported, and the new value is
     * written to both the field and the holder.
     */
    protected void _persistence_set_organization(Organization value) {
        this._persistence_checkFetchedForSet("organization");
        _persistence_initialize_organization_vh();
        organization = (Organization) _persistence_organization_vh.getValue();
        this._persistence_propertyChange("organization", this.organization, value);
        this.organization = value;
        _persistence_organization_vh.setValue(value);
    }
    protected String _persistence_get_taskName() {
        this._persistence_checkFetched("taskName");
        return taskName;
    }
    protected void _persistence_set_taskName(String value) {
        this._persistence_checkFetchedForSet("taskName");
        this._persistence_propertyChange("taskName", this.taskName, value);
        this.taskName = value;
    }
    /**
     * Returns the large-object description after the fetch check, in the same way as the other
     * plain columns.
     */
    protected String _persistence_get_fullDescr() {
        this._persistence_checkFetched("fullDescr");
        return fullDescr;
    }
    protected void _persistence_set_fullDescr(String value) {
        this._persistence_checkFetchedForSet("fullDescr");
        this._persistence_propertyChange("fullDescr", this.fullDescr, value);
        this.fullDescr = value;
    }
}
