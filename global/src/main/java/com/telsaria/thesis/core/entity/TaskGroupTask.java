/*
 * Stores one entry of a task group: a required group, an optional linked Task, and a local copy of
 * that task's text, people, dates, priority, type, project and status flags. Public getters and
 * setters go through protected _persistence_get_ and _persistence_set_ accessors. These accessors
 * check fetch state and fire the persistence-level change event, and for lazy many-to-one
 * references they keep each field in step with its EclipseLink value holder. Each public setter
 * also calls propertyChanged, but only when the value read back through the getter differs from
 * the old one. syncWithTask refreshes the copied values from the linked Task in one pass through
 * the low-level accessors, bypassing the public setters. percentCompletion is transient and exists
 * only in memory.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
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

/**
 * Satisfies HasPriority through getPriority. The persistence interfaces are implemented by the
 * _persistence_ members at the end of the class; the listener, fetch group, session and primary
 * key fields that those members clear are not declared here, so they come from the superclass
 * chain.
 */
@Entity(name = "tm$TaskGroupTask")
@Table(name = "TM_TASK_GROUP_TASK")
public class TaskGroupTask extends StandardEntity implements HasPriority, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    /**
     * Required owning group: optional=false rules out a null group for this mapping. Like every
     * reference here it loads lazily, and it is read and written through
     * _persistence_taskGroup_vh.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "TASK_GROUP_ID")
    protected TaskGroup taskGroup;

    /**
     * Optional link to the Task this entry mirrors. A null value is recorded as hasTask=false by
     * syncWithTask. The inverse cascade policy means that deleting the referenced Task also
     * deletes this entry.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_ID")
    @OnDeleteInverse(DeletePolicy.CASCADE)
    protected Task task;

    /**
     * Assignee. syncWithTask overwrites it only when the linked task has exactly one executor;
     * otherwise the value set earlier stays.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * Short text of up to 500 characters; syncWithTask fills it from the task name, not from a
     * description field.
     */
    @Column(name = "DESCR", length = 500)
    protected String descr;

    /**
     * syncWithTask copies this from the task's planned finish date (getFinishDateTimePlan), not
     * from an actual finish.
     */
    @Column(name = "FINISH_DATE")
    protected Date finishDate;

    /**
     * Count of units whose kind is held in timeUnit; for example duration 3 with the DAY id reads
     * as three days.
     */
    @Column(name = "DURATION", length = 3)
    protected Integer duration;

    /**
     * Holds the String id of a TimeUnit rather than the TimeUnit itself. A new instance starts
     * with the DAY id. getTimeUnit and setTimeUnit convert between the id and the TimeUnit value.
     */
    @Column(name = "TIME_UNIT")
    protected String timeUnit = TimeUnit.DAY.getId();

    /**
     * Long text mapped as a LOB column, copied from the task's full description by syncWithTask.
     */
    @Lob
    @Column(name = "FULL_DESCR", length = 100000)
    protected String fullDescr;

    /**
     * Exposed through the overriding getPriority, which is how this entity satisfies HasPriority.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRIORITY_ID")
    protected Priority priority;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_TYPE_ID")
    protected TaskType taskType;

    /**
     * syncWithTask never touches controller, initiator or observer, so these keep whatever was set
     * through their own setters.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTROLLER_ID")
    protected User controller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OBSERVER_ID")
    protected User observer;

    /**
     * syncWithTask copies the task's project here, so setting this directly is overwritten by the
     * next sync of a linked entry.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT_ID")
    protected Project project;

    @MetaProperty
    @Transient
    protected Integer percentCompletion = 0;

    /**
     * Creation time of the linked task, copied by syncWithTask; it is not the creation time of
     * this entry.
     */
    @Column(name = "CREATE_DATETIME")
    protected Date createDateTime;

    /**
     * Actual start time of the linked task, copied by syncWithTask.
     */
    @Column(name = "START_DATETIME_FACT")
    protected Date startDateTimeFact;

    /**
     * Set to true by a sync that found a task and to false by a sync that found none. It stays
     * null until one of these runs or the setter is called.
     */
    @Column(name = "HAS_TASK")
    protected Boolean hasTask;

    /**
     * Snapshot of Task.isFinished taken at the last sync that found a task; reading it does not
     * recompute the status.
     */
    @Column(name = "IS_TASK_FINISHED")
    protected Boolean isTaskFinished;

    /**
     * Goes through _persistence_get_taskGroup, which checks fetch state and returns the value held
     * by the holder rather than the raw field.
     */
    public TaskGroup getTaskGroup() {
        return _persistence_get_taskGroup();
    }

    /**
     * Reads the old value, writes the new one, then reads it back, and fires propertyChanged only
     * if the two differ by InstanceUtils.propertyValueEquals. For example, setting the same group
     * again fires nothing, while moving from group A to group B fires ("taskGroup", A, B). The
     * other public setters follow this pattern.
     */
    public void setTaskGroup(TaskGroup taskGroup) {
        TaskGroup oldValue = getTaskGroup();
        _persistence_set_taskGroup(taskGroup);
        TaskGroup newValue = getTaskGroup();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("taskGroup", oldValue, newValue);
        }
    }

    public Task getTask() {
        return _persistence_get_task();
    }

    /**
     * Setting the task copies nothing from it. The copied fields keep their old values until
     * syncWithTask is called.
     */
    public void setTask(Task task) {
        Task oldValue = getTask();
        _persistence_set_task(task);
        Task newValue = getTask();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("task", oldValue, newValue);
        }
    }

    public User getInitiator() {
        return _persistence_get_initiator();
    }

    /**
     * duration is a plain column with no value holder, so its accessor only checks fetch state
     * before returning the field.
     */
    public Integer getDuration() {
        return _persistence_get_duration();
    }

    /**
     * Example: changing duration from null to 5 fires ("duration", null, 5); calling
     * setDuration(5) again leaves old and new equal and fires nothing.
     */
    public void setDuration(Integer duration) {
        Integer oldValue = getDuration();
        _persistence_set_duration(duration);
        Integer newValue = getDuration();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("duration", oldValue, newValue);
        }
    }

    /**
     * Initiator is not copied by syncWithTask, so this setter is the usual way to change it.
     */
    public void setInitiator(User initiator) {
        User oldValue = getInitiator();
        _persistence_set_initiator(initiator);
        User newValue = getInitiator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("initiator", oldValue, newValue);
        }
    }

    public User getUser() {
        return _persistence_get_user();
    }

    /**
     * syncWithTask calls the low-level _persistence_set_user directly, so a sync that changes the
     * user does not pass through this method's propertyChanged call.
     */
    public void setUser(User user) {
        User oldValue = getUser();
        _persistence_set_user(user);
        User newValue = getUser();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("user", oldValue, newValue);
        }
    }

    public String getDescr() {
        return _persistence_get_descr();
    }

    public void setDescr(String descr) {
        String oldValue = getDescr();
        _persistence_set_descr(descr);
        String newValue = getDescr();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("descr", oldValue, newValue);
        }
    }

    public Date getFinishDate() {
        return _persistence_get_finishDate();
    }

    public void setFinishDate(Date finishDate) {
        Date oldValue = getFinishDate();
        _persistence_set_finishDate(finishDate);
        Date newValue = getFinishDate();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("finishDate", oldValue, newValue);
        }
    }

    public String getFullDescr() {
        return _persistence_get_fullDescr();
    }

    public void setFullDescr(String fullDescr) {
        String oldValue = getFullDescr();
        _persistence_set_fullDescr(fullDescr);
        String newValue = getFullDescr();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("fullDescr", oldValue, newValue);
        }
    }

    /**
     * Overrides the HasPriority method; returns the lazily held Priority through its value holder.
     */
    @Override
    public Priority getPriority() {
        return _persistence_get_priority();
    }

    public void setPriority(Priority priority) {
        Priority oldValue = getPriority();
        _persistence_set_priority(priority);
        Priority newValue = getPriority();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("priority", oldValue, newValue);
        }
    }

    public TaskType getTaskType() {
        return _persistence_get_taskType();
    }

    public void setTaskType(TaskType taskType) {
        TaskType oldValue = getTaskType();
        _persistence_set_taskType(taskType);
        TaskType newValue = getTaskType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("taskType", oldValue, newValue);
        }
    }

    public User getController() {
        return _persistence_get_controller();
    }

    public void setController(User controller) {
        User oldValue = getController();
        _persistence_set_controller(controller);
        User newValue = getController();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("controller", oldValue, newValue);
        }
    }

    public User getObserver() {
        return _persistence_get_observer();
    }

    public void setObserver(User observer) {
        User oldValue = getObserver();
        _persistence_set_observer(observer);
        User newValue = getObserver();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("observer", oldValue, newValue);
        }
    }

    public Project getProject() {
        return _persistence_get_project();
    }

    public void setProject(Project project) {
        Project oldValue = getProject();
        _persistence_set_project(project);
        Project newValue = getProject();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("project", oldValue, newValue);
        }
    }

    /**
     * Converts the TimeUnit to its id before storing it, and null stays null. The old and new
     * values are both read back through getTimeUnit, so the change event carries TimeUnit values,
     * not the stored String ids.
     */
    public void setTimeUnit(TimeUnit timeUnit) {
        TimeUnit oldValue = getTimeUnit();
        _persistence_set_timeUnit(timeUnit == null ? null : timeUnit.getId());
        TimeUnit newValue = getTimeUnit();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("timeUnit", oldValue, newValue);
        }
    }

    /**
     * Converts the stored id with TimeUnit.fromId on every call. Code that needs the raw String
     * must use _persistence_get_timeUnit instead.
     */
    public TimeUnit getTimeUnit() {
        return TimeUnit.fromId(_persistence_get_timeUnit());
    }

    /**
     * Reads the transient field directly, with no fetch check, because the field is never loaded
     * from the database.
     */
    public Integer getPercentCompletion() {
        return percentCompletion;
    }

    /**
     * Writes the field directly but still fires propertyChanged when the value changes, for
     * example from 0 to 40.
     */
    public void setPercentCompletion(Integer percentCompletion) {
        Integer oldValue = getPercentCompletion();
        this.percentCompletion = percentCompletion;
        Integer newValue = getPercentCompletion();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("percentCompletion", oldValue, newValue);
        }
    }

    public Date getCreateDateTime() {
        return _persistence_get_createDateTime();
    }

    public void setCreateDateTime(Date createDateTime) {
        Date oldValue = getCreateDateTime();
        _persistence_set_createDateTime(createDateTime);
        Date newValue = getCreateDateTime();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("createDateTime", oldValue, newValue);
        }
    }


    public Date getStartDateTimeFact() {
        return _persistence_get_startDateTimeFact();
    }

    public void setStartDateTimeFact(Date startDateTimeFact) {
        Date oldValue = getStartDateTimeFact();
        _persistence_set_startDateTimeFact(startDateTimeFact);
        Date newValue = getStartDateTimeFact();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("startDateTimeFact", oldValue, newValue);
        }
    }

    /**
     * hasTask is normally maintained by syncWithTask rather than by callers, so writing it by hand
     * can disagree with whether task is set.
     */
    public Boolean getHasTask() {
        return _persistence_get_hasTask();
    }

    public void setHasTask(Boolean hasTask) {
        Boolean oldValue = getHasTask();
        _persistence_set_hasTask(hasTask);
        Boolean newValue = getHasTask();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("hasTask", oldValue, newValue);
        }
    }

    /**
     * The parameter is named taskFinished, but the event and the column use the property name
     * isTaskFinished.
     */
    public void setIsTaskFinished(Boolean taskFinished) {
        Boolean oldValue = getIsTaskFinished();
        _persistence_set_isTaskFinished(taskFinished);
        Boolean newValue = getIsTaskFinished();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            propertyChanged("isTaskFinished", oldValue, newValue);
        }
    }

    public Boolean getIsTaskFinished() {
        return _persistence_get_isTaskFinished();
    }

    // Copies the linked task's current field values into this record
    public void syncWithTask() {
        // Without a task, only hasTask is cleared. The previously copied user, dates, texts and
        // flags keep their old values. The early return also keeps the lines below from
        // dereferencing a null task.
        if (_persistence_get_task() == null) {
            _persistence_set_hasTask(false);
            return;
        }

        // Each _persistence_get_task call below re-checks fetch state and re-reads the holder, so
        // task must be fetched on this instance before syncing.
        List<User> executors = _persistence_get_task().getExecutors();

        // Copies the executor only when there is exactly one. With zero, two or more executors, or
        // a null list, user keeps its current value; for example, executors [A, B] leave a
        // previously assigned C in place.
        if (executors != null && executors.size() == 1)
            _persistence_set_user(executors.get(0));

        // Every copy uses a _persistence_set_ accessor, so each one fires the persistence-level
        // change event but skips the public setters' propertyChanged calls.
        _persistence_set_finishDate(_persistence_get_task().getFinishDateTimePlan());
        _persistence_set_descr(_persistence_get_task().getTaskName());
        _persistence_set_fullDescr(_persistence_get_task().getFullDescr());
        _persistence_set_priority(_persistence_get_task().getPriority());
        _persistence_set_taskType(_persistence_get_task().getTaskType());
        _persistence_set_project(_persistence_get_task().getProject());
        _persistence_set_duration(_persistence_get_task().getDuration());
        // Stores the task's TimeUnit as its id, and a null unit on the task clears timeUnit here
        // as well.
        _persistence_set_timeUnit(_persistence_get_task().getTimeUnit() == null ? null
                : _persistence_get_task().getTimeUnit().getId());
        // Direct assignment to the transient field: no fetch check and no change event of any
        // kind.
        this.percentCompletion = _persistence_get_task().getPercentCompletion();
        _persistence_set_createDateTime(_persistence_get_task().getCreateDateTime());
        _persistence_set_startDateTimeFact(_persistence_get_task().getStartDateTimeFact());
        // These flags are set only after the copies above succeed, so hasTask=true marks a
        // completed copy and isTaskFinished records the task's status through the static
        // Task.isFinished.
        _persistence_set_hasTask(true);
        _persistence_set_isTaskFinished(Task.isFinished(_persistence_get_task()));
    }

    // <editor-fold desc="PersistenceWeaved" defaultstate="collapsed">

    private static final long serialVersionUID = 3532317914473380519L;

    /**
     * One holder per lazy reference. Each is transient and XML-transient, so it is neither
     * persisted nor written to XML. It stays null until the matching _persistence_initialize_
     * method creates it.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_initiator_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_project_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_taskGroup_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_observer_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_taskType_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_controller_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_priority_vh;
    /**
     * The holder for task, which syncWithTask reads through _persistence_get_task once for each
     * copied value.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_task_vh;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_user_vh;

    /**
     * Runs after a shallow copy. The superclass step comes first, then each non-null holder is
     * cloned so that the copy and the original do not share holder objects; a null holder stays
     * null and is created later on demand. The listener, fetch group, session and primary key are
     * cleared so the copy starts detached from them.
     */
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (_persistence_initiator_vh != null) {
            _persistence_initiator_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_initiator_vh.clone();
        }
        if (_persistence_project_vh != null) {
            _persistence_project_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_project_vh.clone();
        }
        if (_persistence_taskGroup_vh != null) {
            _persistence_taskGroup_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_taskGroup_vh.clone();
        }
        if (_persistence_observer_vh != null) {
            _persistence_observer_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_observer_vh.clone();
        }
        if (_persistence_taskType_vh != null) {
            _persistence_taskType_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_taskType_vh.clone();
        }
        if (_persistence_controller_vh != null) {
            _persistence_controller_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_controller_vh.clone();
        }
        if (_persistence_priority_vh != null) {
            _persistence_priority_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_priority_vh.clone();
        }
        if (_persistence_task_vh != null) {
            _persistence_task_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_task_vh.clone();
        }
        if (_persistence_user_vh != null) {
            _persistence_user_vh = (WeavedAttributeValueHolderInterface)
                    _persistence_user_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Returns a blank instance built by the constructor, so field defaults such as the DAY id and
     * percentCompletion 0 apply; the factory argument is not used.
     */
    @Override
    public Object _persistence_new(PersistenceObject factory) {
        return new TaskGroupTask();
    }

    /**
     * Returns fields as they stand, with no fetch check and no holder read, so a lazy reference
     * may not yet show the holder's value, and timeUnit comes back as its String id. Names not
     * listed here are passed to the superclass.
     */
    @Override
    public Object _persistence_get(String attributeName) {
        if (attributeName == "initiator") {
            return initiator;
        } else if (attributeName == "project") {
            return project;
        } else if (attributeName == "taskGroup") {
            return taskGroup;
        } else if (attributeName == "duration") {
            return duration;
        } else if (attributeName == "observer") {
            return observer;
        } else if (attributeName == "taskType") {
            return taskType;
        } else if (attributeName == "timeUnit") {
            return timeUnit;
        } else if (attributeName == "controller") {
            return controller;
        } else if (attributeName == "startDateTimeFact") {
            return startDateTimeFact;
        } else if (attributeName == "priority") {
            return priority;
        } else if (attributeName == "createDateTime") {
            return createDateTime;
        } else if (attributeName == "descr") {
            return descr;
        } else if (attributeName == "isTaskFinished") {
            return isTaskFinished;
        } else if (attributeName == "task") {
            return task;
        } else if (attributeName == "hasTask") {
            return hasTask;
        } else if (attributeName == "finishDate") {
            return finishDate;
        } else if (attributeName == "fullDescr") {
            return fullDescr;
        } else if (attributeName == "user") {
            return user;
        }
        return super._persistence_get(attributeName);
    }

    /**
     * Assigns fields directly with a cast: no fetch check, no change event, and the lazy holders
     * are not updated. A value of the wrong type throws ClassCastException, and timeUnit expects
     * the String id rather than a TimeUnit.
     */
    @Override
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "initiator") {
            this.initiator = ((User) value);
            return;
        } else if (attributeName == "project") {
            this.project = ((Project) value);
            return;
        } else if (attributeName == "taskGroup") {
            this.taskGroup = ((TaskGroup) value);
            return;
        } else if (attributeName == "duration") {
            this.duration = ((Integer) value);
            return;
        } else if (attributeName == "observer") {
            this.observer = ((User) value);
            return;
        } else if (attributeName == "taskType") {
            this.taskType = ((TaskType) value);
            return;
        } else if (attributeName == "timeUnit") {
            this.timeUnit = ((String) value);
            return;
        } else if (attributeName == "controller") {
            this.controller = ((User) value);
            return;
        } else if (attributeName == "startDateTimeFact") {
            this.startDateTimeFact = ((Date) value);
            return;
        } else if (attributeName == "priority") {
            this.priority = ((Priority) value);
            return;
        } else if (attributeName == "createDateTime") {
            this.createDateTime = ((Date) value);
            return;
        } else if (attributeName == "descr") {
            this.descr = ((String) value);
            return;
        } else if (attributeName == "isTaskFinished") {
            this.isTaskFinished = ((Boolean) value);
            return;
        } else if (attributeName == "task") {
            this.task = ((Task) value);
            return;
        } else if (attributeName == "hasTask") {
            this.hasTask = ((Boolean) value);
            return;
        } else if (attributeName == "finishDate") {
            this.finishDate = ((Date) value);
            return;
        } else if (attributeName == "fullDescr") {
            this.fullDescr = ((String) value);
            return;
        } else if (attributeName == "user") {
            this.user = ((User) value);
            return;
        }
        super._persistence_set(attributeName, value);
    }

    /**
     * Wraps the current field value in a new holder and marks it as newly created, so the next
     * _persistence_get_initiator_vh call re-synchronises field and holder.
     */
    protected void _persistence_initialize_initiator_vh() {
        if (_persistence_initiator_vh == null) {
            _persistence_initiator_vh = new ValueHolder(initiator);
            _persistence_initiator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * When the holder is new or coordinated with the property, reads the current value and pushes
     * it back through the setter if it differs by identity from what the holder holds, and only
     * then returns the holder.
     */
    protected WeavedAttributeValueHolderInterface _persistence_get_initiator_vh() {
        _persistence_initialize_initiator_vh();
        if (_persistence_initiator_vh.isCoordinatedWithProperty() ||
                _persistence_initiator_vh.isNewlyWeavedValueHolder()) {
            User initiator = _persistence_get_initiator();
            if (initiator != _persistence_initiator_vh.getValue()) {
                _persistence_set_initiator(initiator);
            }
        }
        return _persistence_initiator_vh;
    }
    /**
     * Installs a holder supplied from outside. If the holder is already instantiated, its value is
     * copied into the field through the setter when it differs by identity. Otherwise the field is
     * nulled so it does not keep a value the uninstantiated holder does not have.
     */
    protected void _persistence_set_initiator_vh(WeavedAttributeValueHolderInterface initiator_vh) {
        this._persistence_initiator_vh = initiator_vh;
        if (initiator_vh.isInstantiated()) {
            User initiator = _persistence_get_initiator();
            Object value = initiator_vh.getValue();
            if (initiator != value) {
                _persistence_set_initiator((User) value);
            }
        } else {
            initiator = null;
        }
    }
    /**
     * The holder is the source of truth: each read copies the holder's value into the field before
     * returning it, so the field always matches the last read.
     */
    protected User _persistence_get_initiator() {
        this._persistence_checkFetched("initiator");
        _persistence_initialize_initiator_vh();
        initiator = (User) _persistence_initiator_vh.getValue();
        return initiator;
    }
    /**
     * The order matters. The field is first refreshed from the holder so the change event reports
     * the real old value, then the event fires, and only then are the field and the holder both
     * set; skipping the refresh could report a field that lags the holder.
     */
    protected void _persistence_set_initiator(User initiator) {
        this._persistence_checkFetchedForSet("initiator");
        _persistence_initialize_initiator_vh();
        this.initiator = (User) _persistence_initiator_vh.getValue();
        _persistence_propertyChange("initiator", this.initiator, initiator);
        this.initiator = initiator;
        _persistence_initiator_vh.setValue(initiator);
    }
    /**
     * Creates the project holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_project_vh() {
        if (_persistence_project_vh == null) {
            _persistence_project_vh = new ValueHolder(project);
            _persistence_project_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_project_vh() {
        _persistence_initialize_project_vh();
        if (_persistence_project_vh.isCoordinatedWithProperty() ||
                _persistence_project_vh.isNewlyWeavedValueHolder()) {
            Project project = _persistence_get_project();
            if (project != _persistence_project_vh.getValue()) {
                _persistence_set_project(project);
            }
        }
        return _persistence_project_vh;
    }
    /**
     * A project holder that is not instantiated clears the field rather than loading it.
     */
    protected void _persistence_set_project_vh(WeavedAttributeValueHolderInterface project_vh) {
        this._persistence_project_vh = project_vh;
        if (project_vh.isInstantiated()) {
            Project project = _persistence_get_project();
            Object value = project_vh.getValue();
            if (project != value) {
                _persistence_set_project((Project) value);
            }
        } else {
            project = null;
        }
    }
    protected Project _persistence_get_project() {
        this._persistence_checkFetched("project");
        _persistence_initialize_project_vh();
        project = (Project) _persistence_project_vh.getValue();
        return project;
    }
    /**
     * syncWithTask writes project here, so the new value reaches the holder as well as the field.
     */
    protected void _persistence_set_project(Project project) {
        this._persistence_checkFetchedForSet("project");
        _persistence_initialize_project_vh();
        this.project = (Project) _persistence_project_vh.getValue();
        _persistence_propertyChange("project", this.project, project);
        this.project = project;
        _persistence_project_vh.setValue(project);
    }
    /**
     * Creates the taskGroup holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_taskGroup_vh() {
        if (_persistence_taskGroup_vh == null) {
            _persistence_taskGroup_vh = new ValueHolder(taskGroup);
            _persistence_taskGroup_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_taskGroup_vh() {
        _persistence_initialize_taskGroup_vh();
        if (_persistence_taskGroup_vh.isCoordinatedWithProperty() ||
                _persistence_taskGroup_vh.isNewlyWeavedValueHolder()) {
            TaskGroup taskGroup = _persistence_get_taskGroup();
            if (taskGroup != _persistence_taskGroup_vh.getValue()) {
                _persistence_set_taskGroup(taskGroup);
            }
        }
        return _persistence_taskGroup_vh;
    }
    protected void _persistence_set_taskGroup_vh(WeavedAttributeValueHolderInterface taskGroup_vh) {
        this._persistence_taskGroup_vh = taskGroup_vh;
        if (taskGroup_vh.isInstantiated()) {
            TaskGroup taskGroup = _persistence_get_taskGroup();
            Object value = taskGroup_vh.getValue();
            if (taskGroup != value) {
                _persistence_set_taskGroup((TaskGroup) value);
            }
        } else {
            taskGroup = null;
        }
    }
    /**
     * Same holder-first read as initiator, applied to the required group.
     */
    protected TaskGroup _persistence_get_taskGroup() {
        this._persistence_checkFetched("taskGroup");
        _persistence_initialize_taskGroup_vh();
        this.taskGroup = (TaskGroup) _persistence_taskGroup_vh.getValue();
        return this.taskGroup;
    }
    /**
     * Sets the group in both the field and the holder after firing the change event with the
     * holder's old value.
     */
    protected void _persistence_set_taskGroup(TaskGroup taskGroup) {
        this._persistence_checkFetchedForSet("taskGroup");
        _persistence_initialize_taskGroup_vh();
        this.taskGroup = (TaskGroup) _persistence_taskGroup_vh.getValue();
        _persistence_propertyChange("taskGroup", this.taskGroup, taskGroup);
        this.taskGroup = taskGroup;
        _persistence_taskGroup_vh.setValue(taskGroup);
    }
    /**
     * No holder here: a plain column guarded only by the fetch check.
     */
    protected Integer _persistence_get_duration() {
        this._persistence_checkFetched("duration");
        return duration;
    }
    /**
     * The old value in the event is the field itself, since nothing lazy stands in front of it.
     */
    protected void _persistence_set_duration(Integer duration) {
        this._persistence_checkFetchedForSet("duration");
        _persistence_propertyChange("duration", this.duration, duration);
        this.duration = duration;
    }
    /**
     * Creates the observer holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_observer_vh() {
        if (_persistence_observer_vh == null) {
            _persistence_observer_vh = new ValueHolder(observer);
            _persistence_observer_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_observer_vh() {
        _persistence_initialize_observer_vh();
        if (_persistence_observer_vh.isCoordinatedWithProperty() ||
                _persistence_observer_vh.isNewlyWeavedValueHolder()) {
            User observer = _persistence_get_observer();
            if (observer != _persistence_observer_vh.getValue()) {
                _persistence_set_observer(observer);
            }
        }
        return _persistence_observer_vh;
    }
    protected void _persistence_set_observer_vh(WeavedAttributeValueHolderInterface observer_vh) {
        this._persistence_observer_vh = observer_vh;
        if (observer_vh.isInstantiated()) {
            User observer = _persistence_get_observer();
            Object value = observer_vh.getValue();
            if (observer != value) {
                _persistence_set_observer((User) value);
            }
        } else {
            observer = null;
        }
    }
    protected User _persistence_get_observer() {
        this._persistence_checkFetched("observer");
        _persistence_initialize_observer_vh();
        observer = (User) _persistence_observer_vh.getValue();
        return observer;
    }
    /**
     * Fires the change event with the holder's old observer, then updates both the field and the
     * holder.
     */
    protected void _persistence_set_observer(User observer) {
        this._persistence_checkFetchedForSet("observer");
        _persistence_initialize_observer_vh();
        this.observer = (User) _persistence_observer_vh.getValue();
        _persistence_propertyChange("observer", this.observer, observer);
        this.observer = observer;
        _persistence_observer_vh.setValue(observer);
    }
    /**
     * Creates the taskType holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_taskType_vh() {
        if (_persistence_taskType_vh == null) {
            _persistence_taskType_vh = new ValueHolder(taskType);
            _persistence_taskType_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_taskType_vh() {
        _persistence_initialize_taskType_vh();
        if (_persistence_taskType_vh.isCoordinatedWithProperty() ||
                _persistence_taskType_vh.isNewlyWeavedValueHolder()) {
            TaskType taskType = _persistence_get_taskType();
            if (taskType != _persistence_taskType_vh.getValue()) {
                _persistence_set_taskType(taskType);
            }
        }
        return _persistence_taskType_vh;
    }
    protected void _persistence_set_taskType_vh(WeavedAttributeValueHolderInterface taskType_vh) {
        this._persistence_taskType_vh = taskType_vh;
        if (taskType_vh.isInstantiated()) {
            TaskType taskType = _persistence_get_taskType();
            Object value = taskType_vh.getValue();
            if (taskType != value) {
                _persistence_set_taskType((TaskType) value);
            }
        } else {
            taskType = null;
        }
    }
    protected TaskType _persistence_get_taskType() {
        this._persistence_checkFetched("taskType");
        _persistence_initialize_taskType_vh();
        taskType = (TaskType) _persistence_taskType_vh.getValue();
        return taskType;
    }
    /**
     * Called by syncWithTask with the task's type, so a sync replaces any type set directly.
     */
    protected void _persistence_set_taskType(TaskType taskType) {
        this._persistence_checkFetchedForSet("taskType");
        _persistence_initialize_taskType_vh();
        this.taskType = (TaskType) _persistence_taskType_vh.getValue();
        _persistence_propertyChange("taskType", this.taskType, taskType);
        this.taskType = taskType;
        _persistence_taskType_vh.setValue(taskType);
    }
    /**
     * Works on the raw String id; only the public wrappers convert it to and from TimeUnit.
     */
    protected String _persistence_get_timeUnit() {
        this._persistence_checkFetched("timeUnit");
        return timeUnit;
    }
    /**
     * Receives the id already converted by setTimeUnit or syncWithTask, or null.
     */
    protected void _persistence_set_timeUnit(String timeUnit) {
        this._persistence_checkFetchedForSet("timeUnit");
        _persistence_propertyChange("timeUnit", this.timeUnit, timeUnit);
        this.timeUnit = timeUnit;
    }
    /**
     * Creates the controller holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_controller_vh() {
        if (_persistence_controller_vh == null) {
            _persistence_controller_vh = new ValueHolder(controller);
            _persistence_controller_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_controller_vh() {
        _persistence_initialize_controller_vh();
        if (_persistence_controller_vh.isCoordinatedWithProperty() ||
                _persistence_controller_vh.isNewlyWeavedValueHolder()) {
            User controller = _persistence_get_controller();
            if (controller != _persistence_controller_vh.getValue()) {
                _persistence_set_controller(controller);
            }
        }
        return _persistence_controller_vh;
    }
    protected void _persistence_set_controller_vh(WeavedAttributeValueHolderInterface controller_vh) {
        this._persistence_controller_vh = controller_vh;
        if (controller_vh.isInstantiated()) {
            User controller = _persistence_get_controller();
            Object value = controller_vh.getValue();
            if (controller != value) {
                _persistence_set_controller((User) value);
            }
        } else {
            controller = null;
        }
    }
    protected User _persistence_get_controller() {
        this._persistence_checkFetched("controller");
        _persistence_initialize_controller_vh();
        controller = (User) _persistence_controller_vh.getValue();
        return controller;
    }
    /**
     * Fires the change event with the holder's old controller, then updates both the field and the
     * holder.
     */
    protected void _persistence_set_controller(User controller) {
        this._persistence_checkFetchedForSet("controller");
        _persistence_initialize_controller_vh();
        this.controller = (User) _persistence_controller_vh.getValue();
        _persistence_propertyChange("controller", this.controller, controller);
        this.controller = controller;
        _persistence_controller_vh.setValue(controller);
    }
    protected Date _persistence_get_startDateTimeFact() {
        this._persistence_checkFetched("startDateTimeFact");
        return startDateTimeFact;
    }
    /**
     * Plain column with no holder; the event compares the field's current value with the new one.
     */
    protected void _persistence_set_startDateTimeFact(Date startDateTimeFact) {
        this._persistence_checkFetchedForSet("startDateTimeFact");
        _persistence_propertyChange("startDateTimeFact", this.startDateTimeFact, startDateTimeFact);
        this.startDateTimeFact = startDateTimeFact;
    }
    /**
     * Creates the priority holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_priority_vh() {
        if (_persistence_priority_vh == null) {
            _persistence_priority_vh = new ValueHolder(priority);
            _persistence_priority_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_priority_vh() {
        _persistence_initialize_priority_vh();
        if (_persistence_priority_vh.isCoordinatedWithProperty() || _persistence_priority_vh.isNewlyWeavedValueHolder()) {
            Priority priority = _persistence_get_priority();
            if (priority != _persistence_priority_vh.getValue()) {
                _persistence_set_priority(priority);
            }
        }
        return _persistence_priority_vh;
    }
    protected void _persistence_set_priority_vh(WeavedAttributeValueHolderInterface priority_vh) {
        this._persistence_priority_vh = priority_vh;
        if (priority_vh.isInstantiated()) {
            Priority priority = _persistence_get_priority();
            Object value = priority_vh.getValue();
            if (priority != value) {
                _persistence_set_priority((Priority) value);
            }
        } else {
            priority = null;
        }
    }
    /**
     * The value returned here is what getPriority, and so HasPriority, exposes.
     */
    protected Priority _persistence_get_priority() {
        this._persistence_checkFetched("priority");
        _persistence_initialize_priority_vh();
        priority = (Priority) _persistence_priority_vh.getValue();
        return priority;
    }
    /**
     * Fires the change event with the holder's old priority, then updates both the field and the
     * holder.
     */
    protected void _persistence_set_priority(Priority priority) {
        this._persistence_checkFetchedForSet("priority");
        _persistence_initialize_priority_vh();
        this.priority = (Priority) _persistence_priority_vh.getValue();
        _persistence_propertyChange("priority", this.priority, priority);
        this.priority = priority;
        _persistence_priority_vh.setValue(priority);
    }
    protected Date _persistence_get_createDateTime() {
        this._persistence_checkFetched("createDateTime");
        return createDateTime;
    }
    /**
     * Plain column with no holder; syncWithTask fills it from the task's creation time.
     */
    protected void _persistence_set_createDateTime(Date createDateTime) {
        this._persistence_checkFetchedForSet("createDateTime");
        _persistence_propertyChange("createDateTime", this.createDateTime, createDateTime);
        this.createDateTime = createDateTime;
    }
    protected String _persistence_get_descr() {
        this._persistence_checkFetched("descr");
        return descr;
    }
    /**
     * Plain column with no holder; syncWithTask fills it from the task name.
     */
    protected void _persistence_set_descr(String descr) {
        this._persistence_checkFetchedForSet("descr");
        _persistence_propertyChange("descr", this.descr, descr);
        this.descr = descr;
    }
    protected Boolean _persistence_get_isTaskFinished() {
        this._persistence_checkFetched("isTaskFinished");
        return isTaskFinished;
    }
    /**
     * Plain column with no holder; syncWithTask writes the result of Task.isFinished here.
     */
    protected void _persistence_set_isTaskFinished(Boolean isTaskFinished) {
        this._persistence_checkFetchedForSet("isTaskFinished");
        _persistence_propertyChange("isTaskFinished", this.isTaskFinished, isTaskFinished);
        this.isTaskFinished = isTaskFinished;
    }
    /**
     * Creates the task holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_task_vh() {
        if (_persistence_task_vh == null) {
            _persistence_task_vh = new ValueHolder(task);
            _persistence_task_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_task_vh() {
        _persistence_initialize_task_vh();
        if (_persistence_task_vh.isCoordinatedWithProperty() || _persistence_task_vh.isNewlyWeavedValueHolder()) {
            Task task = _persistence_get_task();
            if (task != _persistence_task_vh.getValue()) {
                _persistence_set_task(task);
            }
        }
        return _persistence_task_vh;
    }
    protected void _persistence_set_task_vh(WeavedAttributeValueHolderInterface task_vh) {
        this._persistence_task_vh = task_vh;
        if (task_vh.isInstantiated()) {
            Task task = _persistence_get_task();
            Object value = task_vh.getValue();
            if (task != value) {
                _persistence_set_task((Task) value);
            }
        } else {
            task = null;
        }
    }
    /**
     * syncWithTask calls this repeatedly, and each call repeats the fetch check and the holder
     * read.
     */
    protected Task _persistence_get_task() {
        this._persistence_checkFetched("task");
        _persistence_initialize_task_vh();
        task = (Task) _persistence_task_vh.getValue();
        return task;
    }
    /**
     * Changing the task here copies nothing from it; syncWithTask must be called to refresh the
     * copied fields.
     */
    protected void _persistence_set_task(Task task) {
        this._persistence_checkFetchedForSet("task");
        _persistence_initialize_task_vh();
        this.task = (Task) _persistence_task_vh.getValue();
        _persistence_propertyChange("task", this.task, task);
        this.task = task;
        _persistence_task_vh.setValue(task);
    }
    protected Boolean _persistence_get_hasTask() {
        this._persistence_checkFetched("hasTask");
        return hasTask;
    }
    /**
     * Plain column with no holder; set to false or true by syncWithTask depending on whether a
     * task is linked.
     */
    protected void _persistence_set_hasTask(Boolean hasTask) {
        this._persistence_checkFetchedForSet("hasTask");
        _persistence_propertyChange("hasTask", this.hasTask, hasTask);
        this.hasTask = hasTask;
    }
    protected Date _persistence_get_finishDate() {
        this._persistence_checkFetched("finishDate");
        return finishDate;
    }
    /**
     * Plain column with no holder; syncWithTask fills it from the task's planned finish date.
     */
    protected void _persistence_set_finishDate(Date finishDate) {
        this._persistence_checkFetchedForSet("finishDate");
        _persistence_propertyChange("finishDate", this.finishDate, finishDate);
        this.finishDate = finishDate;
    }
    protected String _persistence_get_fullDescr() {
        this._persistence_checkFetched("fullDescr");
        return fullDescr;
    }
    /**
     * Plain column with no holder; syncWithTask fills it from the task's full description.
     */
    protected void _persistence_set_fullDescr(String fullDescr) {
        this._persistence_checkFetchedForSet("fullDescr");
        _persistence_propertyChange("fullDescr", this.fullDescr, fullDescr);
        this.fullDescr = fullDescr;
    }
    /**
     * Creates the user holder on first use, following the initiator pattern.
     */
    protected void _persistence_initialize_user_vh() {
        if (_persistence_user_vh == null) {
            _persistence_user_vh = new ValueHolder(user);
            _persistence_user_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    protected WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
        _persistence_initialize_user_vh();
        if (_persistence_user_vh.isCoordinatedWithProperty() || _persistence_user_vh.isNewlyWeavedValueHolder()) {
            User user = _persistence_get_user();
            if (user != _persistence_user_vh.getValue()) {
                _persistence_set_user(user);
            }
        }
        return _persistence_user_vh;
    }
    protected void _persistence_set_user_vh(WeavedAttributeValueHolderInterface user_vh) {
        this._persistence_user_vh = user_vh;
        if (user_vh.isInstantiated()) {
            User user = _persistence_get_user();
            Object value = user_vh.getValue();
            if (user != value) {
                _persistence_set_user((User) value);
            }
        } else {
            user = null;
        }
    }
    protected User _persistence_get_user() {
        this._persistence_checkFetched("user");
        _persistence_initialize_user_vh();
        user = (User) _persistence_user_vh.getValue();
        return user;
    }
    /**
     * syncWithTask reaches this only when the task has exactly one executor; the event fires
     * before the field and the holder take the new user.
     */
    protected void _persistence_set_user(User user) {
        this._persistence_checkFetchedForSet("user");
        _persistence_initialize_user_vh();
        this.user = (User) _persistence_user_vh.getValue();
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
        _persistence_user_vh.setValue(user);
    }

    // </editor-fold>
}
