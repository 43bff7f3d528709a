/*
 * Persistent record, mapped to table DF_SOLUTION, holding a planned finish date, two text columns
 * and ten lazily fetched many-to-one references, four of them to User. Each public setter reads
 * the old value through its getter, stores it through a _persistence_set_ helper, reads it again
 * and raises propertyChanged only when InstanceUtils reports a difference. Every reference lives
 * both in its plain field and in its own ValueHolder, and the _persistence_ helpers keep that pair
 * in step while running the fetch checks before each read or write. fieldTask copies the plan
 * date, text, priority, type and project into a Task.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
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
 * The listener is referred to only by its string name, which the compiler does not check, so
 * renaming that listener means changing this string as well.
 */
@NamePattern("%s|solution")
@Table(name = "DF_SOLUTION")
@Entity(name = "df$Solution")
@Listeners({"thesis_SolutionEntityListener"})
public class Solution extends StandardEntity implements HasPriority, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {
    // Fixed so that serialized instances stay readable across builds; changing it makes previously
    // serialized Solution objects fail to deserialize.
    private static final long serialVersionUID = -6843255930208029839L;
    
    // JPA needs a public no-argument constructor, and _persistence_new below also builds instances
    // through it; every field starts null and each value holder is created only on first access.
    public Solution() {
    }

    /**
     * Окончание запланированное
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISH_DATE_PLAN")
    protected Date finishDatePlan;

    /**
     * Примечание
     */
    @Column(name = "COMMENT_", length = 1000)
    protected String comment;

    /**
     * Приоритет
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PRIORITY_ID")
    protected Priority priority;

    /**
     * Вид задания
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_TYPE_ID")
    protected TaskType taskType;

    /**
     * Проект
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROJECT_ID")
    protected Project project;

    /**
     * Наблюдатель
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OBSERVER_ID")
    protected User observer;

    /**
     * Задание
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TASK_ID")
    @OnDeleteInverse(DeletePolicy.DENY)
    protected Task task;

    /**
     * ПоручениеИсполнителю
     */
    @Column(name = "SOLUTION", length = 1000)
    protected String solution;

    /**
     * Исполнитель
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EXECUTOR_ID")
    protected User executor;

    /**
     * Контролёр
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTROLLER_ID")
    protected User controller;

    /**
     * Документ заседания
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MEETING_DOC_ID")
    protected MeetingDoc meetingDoc;

    /**
     * Инициатор
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    /**
     * Вопрос
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "QUESTION_ID")
    protected MeetingQuestion question;

    // Setter pattern shared by all public setters: capture the old value, store through the helper
    // that runs the fetch check and the low-level change notice, then compare. Example: calling it
    // twice with equal dates raises propertyChanged only on the first call, because the second
    // time propertyValueEquals reports no difference.
    public void setFinishDatePlan(final Date finishDatePlan) {
        // The old value is read through the getter rather than the field, so the fetched-attribute
        // check runs before anything is written and the comparison starts from the value the
        // entity actually exposes.
        final Date oldValue = getFinishDatePlan();
        _persistence_set_finishDatePlan(finishDatePlan);
        Object __pjc_oldValue = null;
        // Reading again after the store makes the event carry the value the getter now returns,
        // not merely the argument that was passed in.
        final Date newValue = getFinishDatePlan();
        // No event is raised for an assignment that changes nothing, so listeners see only real
        // changes.
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("finishDatePlan", oldValue, newValue);
        }
    }

    // A plain column with no value holder; the helper only runs the fetched-attribute check and
    // returns the field.
    public Date getFinishDatePlan() {
        return _persistence_get_finishDatePlan();
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    // The column allows 1000 characters, but this setter checks no length, so the text is stored
    // exactly as given.
    public void setComment(final String comment) {
        final String oldValue = getComment();
        _persistence_set_comment(comment);
        Object __pjc_oldValue = null;
        final String newValue = getComment();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("comment", oldValue, newValue);
        }
    }

    // Priority is a lazy reference, so this read goes through the priority value holder and also
    // refreshes the plain field from it.
    @Override
    public Priority getPriority() {
        return _persistence_get_priority();
    }

    // On a fresh instance, reading the old value here is what creates the priority holder around
    // the current field value, before the new value is stored into it.
    public void setPriority(final Priority priority) {
        final Priority oldValue = getPriority();
        _persistence_set_priority(priority);
        Object __pjc_oldValue = null;
        final Priority newValue = getPriority();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("priority", oldValue, newValue);
        }
    }

    // Reads through the taskType holder; the plain field is overwritten with the holder's value on
    // every call.
    public TaskType getTaskType() {
        return _persistence_get_taskType();
    }

    // fieldTask reads this value at the time it is called, so a change made here affects Tasks
    // filled afterwards but not Tasks filled earlier.
    public void setTaskType(final TaskType taskType) {
        final TaskType oldValue = getTaskType();
        _persistence_set_taskType(taskType);
        Object __pjc_oldValue = null;
        final TaskType newValue = getTaskType();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("taskType", oldValue, newValue);
        }
    }

    // The value returned here is the one fieldTask tests for null before copying a project into a
    // Task.
    public Project getProject() {
        return _persistence_get_project();
    }

    // fieldTask copies a non-null project into both project attributes of a Task, while a null
    // project makes it leave them alone, so clearing the project here does not clear an already
    // filled Task.
    public void setProject(final Project project) {
        final Project oldValue = getProject();
        _persistence_set_project(project);
        Object __pjc_oldValue = null;
        final Project newValue = getProject();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("project", oldValue, newValue);
        }
    }

    // Observer is one of four User references, each with its own holder, so changing it leaves
    // executor, controller and initiator as they were, even when they point at the same User.
    public void setObserver(final User observer) {
        final User oldValue = getObserver();
        _persistence_set_observer(observer);
        Object __pjc_oldValue = null;
        final User newValue = getObserver();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("observer", oldValue, newValue);
        }
    }

    public User getObserver() {
        return _persistence_get_observer();
    }

    // The task reference carries DeletePolicy.DENY on its inverse side, which ties the deletion of
    // a referenced Task to this link; changing or clearing the reference goes through the same
    // old/new comparison as the other setters.
    public void setTask(final Task task) {
        final Task oldValue = getTask();
        _persistence_set_task(task);
        Object __pjc_oldValue = null;
        final Task newValue = getTask();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("task", oldValue, newValue);
        }
    }

    public Task getTask() {
        return _persistence_get_task();
    }

    // This text is also the source of the task name in fieldTask, which requires it to be
    // non-null; the column holds up to 1000 characters.
    public void setSolution(final String solution) {
        final String oldValue = getSolution();
        _persistence_set_solution(solution);
        Object __pjc_oldValue = null;
        final String newValue = getSolution();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("solution", oldValue, newValue);
        }
    }

    public String getSolution() {
        return _persistence_get_solution();
    }

    // One real change gives two notifications: the low-level notice inside
    // _persistence_set_executor, then the propertyChanged raised below.
    public void setExecutor(final User executor) {
        final User oldValue = getExecutor();
        _persistence_set_executor(executor);
        Object __pjc_oldValue = null;
        final User newValue = getExecutor();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("executor", oldValue, newValue);
        }
    }

    public User getExecutor() {
        return _persistence_get_executor();
    }

    // Controller is stored in both its field and its holder by the helper, so a later read through
    // the holder returns the value set here.
    public void setController(final User controller) {
        final User oldValue = getController();
        _persistence_set_controller(controller);
        Object __pjc_oldValue = null;
        final User newValue = getController();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("controller", oldValue, newValue);
        }
    }

    public User getController() {
        return _persistence_get_controller();
    }

    // The question reference is compared through InstanceUtils after the holder has been
    // refreshed, so the event's old value is the holder's value, not a possibly stale field.
    public void setQuestion(final MeetingQuestion question) {
        final MeetingQuestion oldValue = getQuestion();
        _persistence_set_question(question);
        Object __pjc_oldValue = null;
        final MeetingQuestion newValue = getQuestion();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("question", oldValue, newValue);
        }
    }

    public MeetingQuestion getQuestion() {
        return _persistence_get_question();
    }

    // Same old/new comparison as the other setters, through the initiator holder.
    public void setInitiator(final User initiator) {
        final User oldValue = getInitiator();
        _persistence_set_initiator(initiator);
        Object __pjc_oldValue = null;
        final User newValue = getInitiator();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("initiator", oldValue, newValue);
        }
    }

    public User getInitiator() {
        return _persistence_get_initiator();
    }

    // Reading the old value creates the meetingDoc holder if it does not exist yet, wrapping the
    // current field value.
    public void setMeetingDoc(final MeetingDoc meetingDoc) {
        final MeetingDoc oldValue = getMeetingDoc();
        _persistence_set_meetingDoc(meetingDoc);
        Object __pjc_oldValue = null;
        final MeetingDoc newValue = getMeetingDoc();
        if (!InstanceUtils.propertyValueEquals(oldValue, newValue)) {
            ((AbstractInstance)this).propertyChanged("meetingDoc", oldValue, newValue);
        }
    }

    public MeetingDoc getMeetingDoc() {
        return _persistence_get_meetingDoc();
    }

    /**
     * Copies this solution's data (plan date, text, priority, type, project) into the given task.
     */
    public Task fieldTask(final Task task) {
        // The plan date is passed on even when it is null.
        task.setFinishDateTimePlan(this.getFinishDatePlan());
        String solutionText = this.getSolution();
        // The solution text must be non-null here: a null text throws NullPointerException at
        // length() before anything further is copied, leaving the task with only the plan date
        // changed.
        int length = solutionText.length();
        // Only texts longer than 500 characters are cut, and then to the first 499. Example: a
        // 600-character text becomes characters 0 to 498, while a text of exactly 500 characters
        // passes whole, as does any shorter one.
        task.setTaskName(solutionText.substring(0, length > 500 ? 499 : length));
        // Priority and task type are passed on even when null, unlike the project below.
        task.setPriority(this.getPriority());
        task.setTaskType(this.getTaskType());
        // Without a project, both project attributes of the task are left as they were.
        if (this.getProject() != null) {
            // The new projects value is a fresh one-element LinkedHashSet holding only this
            // project, and the single project attribute is set to the same entity.
            task.setProjects(new LinkedHashSet(Collections.singleton(this.getProject())));
            task.setProject(this.getProject());
        }

        // Returns the same Task it was given after changing it in place; this method saves
        // nothing.
        return task;
    }

    
    // Holder for the lazy controller reference, marked transient so it is not a mapped column and
    // excluded from XML binding. After every helper read or write, the plain controller field
    // mirrors the value held here.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_controller_vh;

    
    // Creates the holder on first use, wrapping whatever the controller field holds at that
    // moment, and flags it as newly created. Every controller helper calls this first, so the
    // holder is never null after any of them has run.
    protected void _persistence_initialize_controller_vh() {
        if (_persistence_controller_vh == null) {
            _persistence_controller_vh = new ValueHolder(controller);
            _persistence_controller_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Hands the holder to the persistence layer. When the holder is coordinated with the property
    // or newly created, the current value is read and written back if its identity differs from
    // the holder's, so the field and the holder agree before the caller uses the holder.
    protected WeavedAttributeValueHolderInterface _persistence_get_controller_vh() {
        _persistence_initialize_controller_vh();
        if (_persistence_controller_vh.isCoordinatedWithProperty() || _persistence_controller_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.cuba.security.entity.User oldValue = _persistence_get_controller();
            if (oldValue != _persistence_controller_vh.getValue()) {
                _persistence_set_controller(oldValue);
            }
        }
        return _persistence_controller_vh;
    }

    
    // Installs a holder supplied from outside. An instantiated holder has its value copied into
    // the field through the set helper, which also sends the change notice, while an
    // uninstantiated one leaves the field null until a read loads it.
    protected void _persistence_set_controller_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_controller_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.cuba.security.entity.User controller = _persistence_get_controller();
            Object originalController = valueHolder.getValue();
            if (controller != originalController) {
                _persistence_set_controller((com.telsaria.cuba.security.entity.User)originalController);
            }
        } else {
            // Clearing the field keeps it from holding an object that does not match the
            // not-yet-loaded holder.
            this.controller = null;
        }
    }

    
    // The field is overwritten from the holder on every read, so the holder decides the value;
    // anything written straight to the field is replaced at the next read.
    protected com.telsaria.cuba.security.entity.User _persistence_get_controller() {
        _persistence_checkFetched("controller");
        _persistence_initialize_controller_vh();
        this.controller = (com.telsaria.cuba.security.entity.User)_persistence_controller_vh.getValue();
        return this.controller;
    }

    
    // Write order matters: fetch check, holder creation, refresh of the field from the holder so
    // the notice carries the real old value, the notice, then field and holder together. Example:
    // holder holds A, field holds a stale B, new value C gives a notice from A to C.
    protected void _persistence_set_controller(com.telsaria.cuba.security.entity.User controller) {
        _persistence_checkFetchedForSet("controller");
        _persistence_initialize_controller_vh();
        this.controller = (com.telsaria.cuba.security.entity.User)_persistence_controller_vh.getValue();
        _persistence_propertyChange("controller", this.controller, controller);
        this.controller = controller;
        // The holder must be updated as well, because the next read takes its value from the
        // holder; updating only the field would be undone by that read.
        _persistence_controller_vh.setValue(controller);
    }

    
    // Holder for the question reference, arranged the same way as the controller holder and
    // likewise kept out of the mapping and of XML.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_question_vh;

    
    // Lazy creation, flagged as newly created; the holder starts out with whatever the question
    // field holds when the first helper call happens.
    protected void _persistence_initialize_question_vh() {
        if (_persistence_question_vh == null) {
            _persistence_question_vh = new ValueHolder(question);
            _persistence_question_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Before returning the holder, the value is re-read through _persistence_get_question and
    // written back through the set helper only on an identity mismatch, which would also send a
    // change notice.
    protected WeavedAttributeValueHolderInterface _persistence_get_question_vh() {
        _persistence_initialize_question_vh();
        if (_persistence_question_vh.isCoordinatedWithProperty() || _persistence_question_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.thesis.core.entity.MeetingQuestion oldValue = _persistence_get_question();
            if (oldValue != _persistence_question_vh.getValue()) {
                _persistence_set_question(oldValue);
            }
        }
        return _persistence_question_vh;
    }

    
    // An instantiated holder pushes its value into the field through the set helper; an
    // uninstantiated one leaves the field null.
    protected void _persistence_set_question_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_question_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.thesis.core.entity.MeetingQuestion question = _persistence_get_question();
            Object originalQuestion = valueHolder.getValue();
            if (question != originalQuestion) {
                _persistence_set_question((com.telsaria.thesis.core.entity.MeetingQuestion)originalQuestion);
            }
        } else {
            this.question = null;
        }
    }

    
    // The fetched check comes first, so reading an attribute that was not fetched is handled
    // before the holder is created or read.
    protected com.telsaria.thesis.core.entity.MeetingQuestion _persistence_get_question() {
        _persistence_checkFetched("question");
        _persistence_initialize_question_vh();
        this.question = (com.telsaria.thesis.core.entity.MeetingQuestion)_persistence_question_vh.getValue();
        return this.question;
    }

    
    // The field is refreshed from the holder before the notice, so the notice's old value is the
    // holder's; both field and holder receive the new question.
    protected void _persistence_set_question(com.telsaria.thesis.core.entity.MeetingQuestion question) {
        _persistence_checkFetchedForSet("question");
        _persistence_initialize_question_vh();
        this.question = (com.telsaria.thesis.core.entity.MeetingQuestion)_persistence_question_vh.getValue();
        _persistence_propertyChange("question", this.question, question);
        this.question = question;
        _persistence_question_vh.setValue(question);
    }

    
    // Holder for the meetingDoc reference; transient and excluded from XML like the other holders.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_meetingDoc_vh;

    
    // Wraps the current meetingDoc field on first use, so a value already sitting in the field
    // before any helper call is kept.
    protected void _persistence_initialize_meetingDoc_vh() {
        if (_persistence_meetingDoc_vh == null) {
            _persistence_meetingDoc_vh = new ValueHolder(meetingDoc);
            _persistence_meetingDoc_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Coordination step: a value read from the holder that differs by identity is written back,
    // keeping field and holder equal for the caller.
    protected WeavedAttributeValueHolderInterface _persistence_get_meetingDoc_vh() {
        _persistence_initialize_meetingDoc_vh();
        if (_persistence_meetingDoc_vh.isCoordinatedWithProperty() || _persistence_meetingDoc_vh.isNewlyWeavedValueHolder()) {
            MeetingDoc oldValue = _persistence_get_meetingDoc();
            if (oldValue != _persistence_meetingDoc_vh.getValue()) {
                _persistence_set_meetingDoc(oldValue);
            }
        }
        return _persistence_meetingDoc_vh;
    }

    
    // Replacing the holder discards the previous one; with an uninstantiated holder the field is
    // set to null rather than kept.
    protected void _persistence_set_meetingDoc_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_meetingDoc_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            MeetingDoc meetingDoc = _persistence_get_meetingDoc();
            Object originalMeetingDoc = valueHolder.getValue();
            if (meetingDoc != originalMeetingDoc) {
                _persistence_set_meetingDoc((MeetingDoc)originalMeetingDoc);
            }
        } else {
            this.meetingDoc = null;
        }
    }

    
    // Each read reassigns the field from the holder, so the two can only differ between a raw
    // field write and the next read.
    protected MeetingDoc _persistence_get_meetingDoc() {
        _persistence_checkFetched("meetingDoc");
        _persistence_initialize_meetingDoc_vh();
        this.meetingDoc = (MeetingDoc)_persistence_meetingDoc_vh.getValue();
        return this.meetingDoc;
    }

    
    // The check for setting runs before the holder exists, so setting an attribute that is not
    // fetchable is handled before any state is touched.
    protected void _persistence_set_meetingDoc(MeetingDoc meetingDoc) {
        _persistence_checkFetchedForSet("meetingDoc");
        _persistence_initialize_meetingDoc_vh();
        this.meetingDoc = (MeetingDoc)_persistence_meetingDoc_vh.getValue();
        _persistence_propertyChange("meetingDoc", this.meetingDoc, meetingDoc);
        this.meetingDoc = meetingDoc;
        _persistence_meetingDoc_vh.setValue(meetingDoc);
    }

    
    // Holder for the initiator reference, one of the four User holders, each kept apart from the
    // others.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_initiator_vh;

    
    // Lazy creation around the current initiator field value, flagged as newly created.
    protected void _persistence_initialize_initiator_vh() {
        if (_persistence_initiator_vh == null) {
            _persistence_initiator_vh = new ValueHolder(initiator);
            _persistence_initiator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Same coordination as the other holders: read, compare by identity with the holder's value,
    // and write back only on a mismatch.
    protected WeavedAttributeValueHolderInterface _persistence_get_initiator_vh() {
        _persistence_initialize_initiator_vh();
        if (_persistence_initiator_vh.isCoordinatedWithProperty() || _persistence_initiator_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.cuba.security.entity.User oldValue = _persistence_get_initiator();
            if (oldValue != _persistence_initiator_vh.getValue()) {
                _persistence_set_initiator(oldValue);
            }
        }
        return _persistence_initiator_vh;
    }

    
    // Installs the holder and either syncs the field from an instantiated holder or clears the
    // field for an uninstantiated one.
    protected void _persistence_set_initiator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_initiator_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.cuba.security.entity.User initiator = _persistence_get_initiator();
            Object originalInitiator = valueHolder.getValue();
            if (initiator != originalInitiator) {
                _persistence_set_initiator((com.telsaria.cuba.security.entity.User)originalInitiator);
            }
        } else {
            this.initiator = null;
        }
    }

    
    // The read helper used by getInitiator and by the old-value step of setInitiator.
    protected com.telsaria.cuba.security.entity.User _persistence_get_initiator() {
        _persistence_checkFetched("initiator");
        _persistence_initialize_initiator_vh();
        this.initiator = (com.telsaria.cuba.security.entity.User)_persistence_initiator_vh.getValue();
        return this.initiator;
    }

    
    // Field refresh, notice, then store into both field and holder, in that order.
    protected void _persistence_set_initiator(com.telsaria.cuba.security.entity.User initiator) {
        _persistence_checkFetchedForSet("initiator");
        _persistence_initialize_initiator_vh();
        this.initiator = (com.telsaria.cuba.security.entity.User)_persistence_initiator_vh.getValue();
        _persistence_propertyChange("initiator", this.initiator, initiator);
        this.initiator = initiator;
        _persistence_initiator_vh.setValue(initiator);
    }

    
    // Holder for the project reference that fieldTask reads through getProject.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_project_vh;

    
    // Created on first use around the current project field value.
    protected void _persistence_initialize_project_vh() {
        if (_persistence_project_vh == null) {
            _persistence_project_vh = new ValueHolder(project);
            _persistence_project_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // The returned holder has been synced with the field when it is coordinated with the property
    // or newly created.
    protected WeavedAttributeValueHolderInterface _persistence_get_project_vh() {
        _persistence_initialize_project_vh();
        if (_persistence_project_vh.isCoordinatedWithProperty() || _persistence_project_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.thesis.core.entity.Project oldValue = _persistence_get_project();
            if (oldValue != _persistence_project_vh.getValue()) {
                _persistence_set_project(oldValue);
            }
        }
        return _persistence_project_vh;
    }

    
    // With an uninstantiated holder the field becomes null, so a getProject call before loading
    // still reads through the holder rather than through the old field.
    protected void _persistence_set_project_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_project_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.thesis.core.entity.Project project = _persistence_get_project();
            Object originalProject = valueHolder.getValue();
            if (project != originalProject) {
                _persistence_set_project((com.telsaria.thesis.core.entity.Project)originalProject);
            }
        } else {
            this.project = null;
        }
    }

    
    // Result also decides in fieldTask whether a project is copied at all.
    protected com.telsaria.thesis.core.entity.Project _persistence_get_project() {
        _persistence_checkFetched("project");
        _persistence_initialize_project_vh();
        this.project = (com.telsaria.thesis.core.entity.Project)_persistence_project_vh.getValue();
        return this.project;
    }

    
    // Both storage places are written, so getProject returns the new project immediately
    // afterwards.
    protected void _persistence_set_project(com.telsaria.thesis.core.entity.Project project) {
        _persistence_checkFetchedForSet("project");
        _persistence_initialize_project_vh();
        this.project = (com.telsaria.thesis.core.entity.Project)_persistence_project_vh.getValue();
        _persistence_propertyChange("project", this.project, project);
        this.project = project;
        _persistence_project_vh.setValue(project);
    }

    
    // Holder for the priority reference, read by getPriority and by fieldTask.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_priority_vh;

    
    // First-use creation around the current priority field value.
    protected void _persistence_initialize_priority_vh() {
        if (_persistence_priority_vh == null) {
            _persistence_priority_vh = new ValueHolder(priority);
            _persistence_priority_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Identity mismatch between the freshly read value and the holder's value triggers a write
    // back through the set helper.
    protected WeavedAttributeValueHolderInterface _persistence_get_priority_vh() {
        _persistence_initialize_priority_vh();
        if (_persistence_priority_vh.isCoordinatedWithProperty() || _persistence_priority_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.thesis.core.entity.Priority oldValue = _persistence_get_priority();
            if (oldValue != _persistence_priority_vh.getValue()) {
                _persistence_set_priority(oldValue);
            }
        }
        return _persistence_priority_vh;
    }

    
    // Instantiated holders sync the field, which may send a change notice; uninstantiated ones
    // null the field.
    protected void _persistence_set_priority_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_priority_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.thesis.core.entity.Priority priority = _persistence_get_priority();
            Object originalPriority = valueHolder.getValue();
            if (priority != originalPriority) {
                _persistence_set_priority((com.telsaria.thesis.core.entity.Priority)originalPriority);
            }
        } else {
            this.priority = null;
        }
    }

    
    // Fetched check, holder creation, then the field is overwritten from the holder and returned.
    protected com.telsaria.thesis.core.entity.Priority _persistence_get_priority() {
        _persistence_checkFetched("priority");
        _persistence_initialize_priority_vh();
        this.priority = (com.telsaria.thesis.core.entity.Priority)_persistence_priority_vh.getValue();
        return this.priority;
    }

    
    // The notice is sent with the holder's previous value as the old value, then field and holder
    // take the new priority.
    protected void _persistence_set_priority(com.telsaria.thesis.core.entity.Priority priority) {
        _persistence_checkFetchedForSet("priority");
        _persistence_initialize_priority_vh();
        this.priority = (com.telsaria.thesis.core.entity.Priority)_persistence_priority_vh.getValue();
        _persistence_propertyChange("priority", this.priority, priority);
        this.priority = priority;
        _persistence_priority_vh.setValue(priority);
    }

    
    // Holder for the observer reference; transient and kept out of XML.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_observer_vh;

    
    // Wraps the observer field as it stands on first use.
    protected void _persistence_initialize_observer_vh() {
        if (_persistence_observer_vh == null) {
            _persistence_observer_vh = new ValueHolder(observer);
            _persistence_observer_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Coordinates the holder with the field before handing it out.
    protected WeavedAttributeValueHolderInterface _persistence_get_observer_vh() {
        _persistence_initialize_observer_vh();
        if (_persistence_observer_vh.isCoordinatedWithProperty() || _persistence_observer_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.cuba.security.entity.User oldValue = _persistence_get_observer();
            if (oldValue != _persistence_observer_vh.getValue()) {
                _persistence_set_observer(oldValue);
            }
        }
        return _persistence_observer_vh;
    }

    
    // Field follows an instantiated holder and is cleared for an uninstantiated one.
    protected void _persistence_set_observer_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_observer_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.cuba.security.entity.User observer = _persistence_get_observer();
            Object originalObserver = valueHolder.getValue();
            if (observer != originalObserver) {
                _persistence_set_observer((com.telsaria.cuba.security.entity.User)originalObserver);
            }
        } else {
            this.observer = null;
        }
    }

    
    // Every read refreshes the observer field from the holder.
    protected com.telsaria.cuba.security.entity.User _persistence_get_observer() {
        _persistence_checkFetched("observer");
        _persistence_initialize_observer_vh();
        this.observer = (com.telsaria.cuba.security.entity.User)_persistence_observer_vh.getValue();
        return this.observer;
    }

    
    // Same write sequence as the other reference setters: check, create, refresh, notify, store
    // twice.
    protected void _persistence_set_observer(com.telsaria.cuba.security.entity.User observer) {
        _persistence_checkFetchedForSet("observer");
        _persistence_initialize_observer_vh();
        this.observer = (com.telsaria.cuba.security.entity.User)_persistence_observer_vh.getValue();
        _persistence_propertyChange("observer", this.observer, observer);
        this.observer = observer;
        _persistence_observer_vh.setValue(observer);
    }

    
    // Holder for the taskType reference.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_taskType_vh;

    
    // First-use creation around the current taskType field value.
    protected void _persistence_initialize_taskType_vh() {
        if (_persistence_taskType_vh == null) {
            _persistence_taskType_vh = new ValueHolder(taskType);
            _persistence_taskType_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Write back happens only when the re-read value and the holder's value differ by identity.
    protected WeavedAttributeValueHolderInterface _persistence_get_taskType_vh() {
        _persistence_initialize_taskType_vh();
        if (_persistence_taskType_vh.isCoordinatedWithProperty() || _persistence_taskType_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.thesis.core.entity.TaskType oldValue = _persistence_get_taskType();
            if (oldValue != _persistence_taskType_vh.getValue()) {
                _persistence_set_taskType(oldValue);
            }
        }
        return _persistence_taskType_vh;
    }

    
    // Replacing the holder for an uninstantiated state nulls the taskType field.
    protected void _persistence_set_taskType_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_taskType_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.thesis.core.entity.TaskType taskType = _persistence_get_taskType();
            Object originalTaskType = valueHolder.getValue();
            if (taskType != originalTaskType) {
                _persistence_set_taskType((com.telsaria.thesis.core.entity.TaskType)originalTaskType);
            }
        } else {
            this.taskType = null;
        }
    }

    
    // Read used by getTaskType and by fieldTask.
    protected com.telsaria.thesis.core.entity.TaskType _persistence_get_taskType() {
        _persistence_checkFetched("taskType");
        _persistence_initialize_taskType_vh();
        this.taskType = (com.telsaria.thesis.core.entity.TaskType)_persistence_taskType_vh.getValue();
        return this.taskType;
    }

    
    // Old value for the notice comes from the holder, not from the field.
    protected void _persistence_set_taskType(com.telsaria.thesis.core.entity.TaskType taskType) {
        _persistence_checkFetchedForSet("taskType");
        _persistence_initialize_taskType_vh();
        this.taskType = (com.telsaria.thesis.core.entity.TaskType)_persistence_taskType_vh.getValue();
        _persistence_propertyChange("taskType", this.taskType, taskType);
        this.taskType = taskType;
        _persistence_taskType_vh.setValue(taskType);
    }

    
    // Holder for the task reference, whose inverse side carries the DENY delete policy.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_task_vh;

    
    // Wraps the current task field on first use and flags the holder as newly created.
    protected void _persistence_initialize_task_vh() {
        if (_persistence_task_vh == null) {
            _persistence_task_vh = new ValueHolder(task);
            _persistence_task_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // The holder is returned only after the field and the holder have been brought into agreement.
    protected WeavedAttributeValueHolderInterface _persistence_get_task_vh() {
        _persistence_initialize_task_vh();
        if (_persistence_task_vh.isCoordinatedWithProperty() || _persistence_task_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.thesis.core.entity.Task oldValue = _persistence_get_task();
            if (oldValue != _persistence_task_vh.getValue()) {
                _persistence_set_task(oldValue);
            }
        }
        return _persistence_task_vh;
    }

    
    // An instantiated holder's task is pushed into the field; otherwise the field is cleared.
    protected void _persistence_set_task_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_task_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.thesis.core.entity.Task task = _persistence_get_task();
            Object originalTask = valueHolder.getValue();
            if (task != originalTask) {
                _persistence_set_task((com.telsaria.thesis.core.entity.Task)originalTask);
            }
        } else {
            this.task = null;
        }
    }

    
    // Fetched check before the holder is touched; the field is then refreshed from the holder.
    protected com.telsaria.thesis.core.entity.Task _persistence_get_task() {
        _persistence_checkFetched("task");
        _persistence_initialize_task_vh();
        this.task = (com.telsaria.thesis.core.entity.Task)_persistence_task_vh.getValue();
        return this.task;
    }

    
    // Stores the new task in both field and holder after the change notice.
    protected void _persistence_set_task(com.telsaria.thesis.core.entity.Task task) {
        _persistence_checkFetchedForSet("task");
        _persistence_initialize_task_vh();
        this.task = (com.telsaria.thesis.core.entity.Task)_persistence_task_vh.getValue();
        _persistence_propertyChange("task", this.task, task);
        this.task = task;
        _persistence_task_vh.setValue(task);
    }

    
    // solution is a plain column without a holder, so the read only runs the fetched check and
    // returns the field.
    protected String _persistence_get_solution() {
        _persistence_checkFetched("solution");
        return solution;
    }

    
    // The notice is sent before the field is written, so it receives the previous text as the old
    // value.
    protected void _persistence_set_solution(String solution) {
        _persistence_checkFetchedForSet("solution");
        _persistence_propertyChange("solution", this.solution, solution);
        this.solution = solution;
    }

    // Holder for the executor reference; transient and excluded from XML.
    @XmlTransient
    @Transient
    protected WeavedAttributeValueHolderInterface _persistence_executor_vh;

    
    // Lazily wraps the current executor field value.
    protected void _persistence_initialize_executor_vh() {
        if (_persistence_executor_vh == null) {
            _persistence_executor_vh = new ValueHolder(executor);
            _persistence_executor_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    
    // Brings the field and the holder into agreement before the holder is handed out.
    protected WeavedAttributeValueHolderInterface _persistence_get_executor_vh() {
        _persistence_initialize_executor_vh();
        if (_persistence_executor_vh.isCoordinatedWithProperty() || _persistence_executor_vh.isNewlyWeavedValueHolder()) {
            com.telsaria.cuba.security.entity.User oldValue = _persistence_get_executor();
            if (oldValue != _persistence_executor_vh.getValue()) {
                _persistence_set_executor(oldValue);
            }
        }
        return _persistence_executor_vh;
    }

    
    // Field follows an instantiated holder and is nulled for an uninstantiated one.
    protected void _persistence_set_executor_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_executor_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            com.telsaria.cuba.security.entity.User executor = _persistence_get_executor();
            Object originalExecutor = valueHolder.getValue();
            if (executor != originalExecutor) {
                _persistence_set_executor((com.telsaria.cuba.security.entity.User)originalExecutor);
            }
        } else {
            this.executor = null;
        }
    }

    
    // Reads through the holder and overwrites the field with its value.
    protected com.telsaria.cuba.security.entity.User _persistence_get_executor() {
        _persistence_checkFetched("executor");
        _persistence_initialize_executor_vh();
        this.executor = (com.telsaria.cuba.security.entity.User)_persistence_executor_vh.getValue();
        return this.executor;
    }

    
    // Check, create, refresh, notify, then write both field and holder.
    protected void _persistence_set_executor(com.telsaria.cuba.security.entity.User executor) {
        _persistence_checkFetchedForSet("executor");
        _persistence_initialize_executor_vh();
        this.executor = (com.telsaria.cuba.security.entity.User)_persistence_executor_vh.getValue();
        _persistence_propertyChange("executor", this.executor, executor);
        this.executor = executor;
        _persistence_executor_vh.setValue(executor);
    }

    
    // Plain column read: fetched check, then the field itself.
    protected Date _persistence_get_finishDatePlan() {
        _persistence_checkFetched("finishDatePlan");
        return finishDatePlan;
    }

    
    // Notice with the previous date as old value, then the field is replaced.
    protected void _persistence_set_finishDatePlan(Date finishDatePlan) {
        _persistence_checkFetchedForSet("finishDatePlan");
        _persistence_propertyChange("finishDatePlan", this.finishDatePlan, finishDatePlan);
        this.finishDatePlan = finishDatePlan;
    }

    
    // Plain column read with the fetched check only.
    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return comment;
    }

    
    // Notice first, then the new comment is stored.
    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    
    // Finishes a clone. The superclass part runs first; then each existing holder is cloned so the
    // copy and the original no longer share one, while holders that are still null stay null and
    // are created lazily on first access.
    @Override
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        
        if(_persistence_controller_vh != null) {
            this._persistence_controller_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_controller_vh.clone();
        }
        if(_persistence_question_vh != null) {
            this._persistence_question_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_question_vh.clone();
        }
        if(_persistence_meetingDoc_vh != null) {
            this._persistence_meetingDoc_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_meetingDoc_vh.clone();
        }
        if(_persistence_initiator_vh != null) {
            this._persistence_initiator_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_initiator_vh.clone();
        }
        if(_persistence_project_vh != null) {
            this._persistence_project_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_project_vh.clone();
        }
        if(_persistence_priority_vh != null) {
            this._persistence_priority_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_priority_vh.clone();
        }
        if(_persistence_observer_vh != null) {
            this._persistence_observer_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_observer_vh.clone();
        }
        if(_persistence_taskType_vh != null) {
            this._persistence_taskType_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_taskType_vh.clone();
        }
        if(_persistence_task_vh != null) {
            this._persistence_task_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_task_vh.clone();
        }
        if(_persistence_executor_vh != null) {
            this._persistence_executor_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_executor_vh.clone();
        }
        // The copy is detached from the original's change listener, fetch group, session and
        // cached primary key, so changes to it are not reported through the original's listener.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        // Returns this same, now adjusted, instance rather than a new object.
        return this;
    }

    
    // The original argument is ignored; the result is an empty Solution with every field null.
    public java.lang.Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
        return new Solution();
    }

    
    // Raw read by attribute name: returns the plain field with no fetch check and no holder read.
    // Names are compared with ==, so only the same String instance matches, such as a string
    // literal; an equal string built separately falls through to the superclass.
    @Override
    public java.lang.Object _persistence_get(java.lang.String attribute) {
        if (attribute == "controller") {
            return controller;
        }
        if (attribute == "question") {
            return question;
        }
        if (attribute == "meetingDoc") {
            return meetingDoc;
        }
        if (attribute == "initiator") {
            return initiator;
        }
        if (attribute == "project") {
            return project;
        }
        if (attribute == "priority") {
            return priority;
        }
        if (attribute == "observer") {
            return observer;
        }
        if (attribute == "taskType") {
            return taskType;
        }
        if (attribute == "task") {
            return task;
        }
        if (attribute == "solution") {
            return solution;
        }
        if (attribute == "executor") {
            return executor;
        }
        if (attribute == "finishDatePlan") {
            return finishDatePlan;
        }
        if (attribute == "comment") {
            return comment;
        }
        // Names not declared in this class, such as inherited attributes, are resolved by the
        // superclass.
        return super._persistence_get(attribute);
    }

    
    // Raw write by attribute name: no fetch check, no change notice, and the holder is left
    // untouched. Example: with a controller holder already holding v,
    // _persistence_set("controller", u) then _persistence_get_controller() copies v back into the
    // field, so u is lost.
    @Override
    public void _persistence_set(java.lang.String attribute, java.lang.Object value) {
        if (attribute == "controller") {
            // A value of the wrong type throws ClassCastException here, before the field changes.
            this.controller = (com.telsaria.cuba.security.entity.User)value;
            return;
        }
        if (attribute == "question") {
            this.question = (com.telsaria.thesis.core.entity.MeetingQuestion)value;
            return;
        }
        if (attribute == "meetingDoc") {
            this.meetingDoc = (MeetingDoc)value;
            return;
        }
        if (attribute == "initiator") {
            this.initiator = (com.telsaria.cuba.security.entity.User)value;
            return;
        }
        if (attribute == "project") {
            this.project = (com.telsaria.thesis.core.entity.Project)value;
            return;
        }
        if (attribute == "priority") {
            this.priority = (com.telsaria.thesis.core.entity.Priority)value;
            return;
        }
        if (attribute == "observer") {
            this.observer = (com.telsaria.cuba.security.entity.User)value;
            return;
        }
        if (attribute == "taskType") {
            this.taskType = (com.telsaria.thesis.core.entity.TaskType)value;
            return;
        }
        if (attribute == "task") {
            this.task = (com.telsaria.thesis.core.entity.Task)value;
            return;
        }
        if (attribute == "solution") {
            // solution, finishDatePlan and comment have no holder, so a raw write here is exactly
            // what later reads return.
            this.solution = (String)value;
            return;
        }
        if (attribute == "executor") {
            this.executor = (com.telsaria.cuba.security.entity.User)value;
            return;
        }
        if (attribute == "finishDatePlan") {
            this.finishDatePlan = (Date)value;
            return;
        }
        if (attribute == "comment") {
            this.comment = (String)value;
            return;
        }
        // Any name not matched by identity above is handed to the superclass unchanged.
        super._persistence_set(attribute, value);
    }
}
