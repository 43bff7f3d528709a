/*
 * Persists a task group in TM_TASK_GROUP: its meeting details, links to several users, and two
 * owned collections, the tasks and the attachments. Each collection is mapped by the child's
 * taskGroup field and is deleted together with the group. The group type is stored as its string
 * id and converted through TaskGroupType in the accessors. The template flag and template name let
 * real groups and patterns share one table.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A group of tasks started together, for example the decisions of a meeting: the meeting data
 * (date, number, theme, goal, chairman, secretary, participants, what was discussed), the tasks
 * (taskGroupTasks) and shared attachments. A group marked as template is a pattern that new
 * groups are filled from.
 */
@Entity(name = "tm$TaskGroup")
@Table(name = "TM_TASK_GROUP")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class TaskGroup extends StandardEntity {

    private static final long serialVersionUID = 5174913263312964208L;

    /**
     * NamePattern uses this as the instance name. It holds at most 255 characters.
     */
    @Column(name = "NAME", length = 255)
    protected String name;

    /**
     * Stores the TaskGroupType id.
     */
    @Column(name = "TASK_GROUP_TYPE", length = 50)
    protected String taskGroupType;

    /**
     * A lazy link with no delete policy set here, and likewise for the other user links below.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CREATOR_ID")
    protected User creator;

    /**
     * The user the group was created for when the creator worked as a substitute.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUB_CREATOR_ID")
    protected User subCreator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    /**
     * The card the group's tasks are started for.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_CARD_ID")
    protected Card parentCard;

    /**
     * TIMESTAMP keeps the meeting's time as well as its day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DATE_MEET")
    protected Date dateMeet;

    /**
     * Stored as text of up to 50 characters, so numbers containing letters or separators fit.
     * Nothing in this class generates it.
     */
    @Column(name = "NUMBER", length = 50)
    protected String number;

    /**
     * Limited to 1000 characters, the same as goal.
     */
    @Column(name = "THEME", length = 1000)
    protected String theme;

    @Column(name = "GOAL", length = 1000)
    protected String goal;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CHAIRMAN_ID")
    protected User chairman;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECRETARY_ID")
    protected User secretary;

    /**
     * Up to 4000 characters; longer minutes do not fit.
     */
    @Column(name = "DISCUSSED", length = 4000)
    protected String discussed;

    /**
     * Participants from outside the system, as free text.
     */
    @Column(name = "TEXT_PARTICIPANTS", length = 4000)
    protected String textParticipants;

    /**
     * Users of the system who take part are kept in the join table TM_TASK_GROUP_PARTICIPANT as
     * pairs of group id and user id. Because this is a Set, a user appears at most once. There is
     * no initializer, so on a new group this is null, not an empty set.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "TM_TASK_GROUP_PARTICIPANT",
            joinColumns = @JoinColumn(name = "TASK_GROUP_ID"),
            inverseJoinColumns = @JoinColumn(name = "USER_ID"))
    protected Set<User> participants;

    /**
     * The tasks are part of the group: they are edited with it, and the cascade removes them when
     * the group is deleted. The owning side is TaskGroupTask.taskGroup, so adding a task to this
     * list without setting that field does not link it in the database.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "taskGroup", fetch = FetchType.LAZY)
    protected List<TaskGroupTask> taskGroupTasks;

    /**
     * Same rules as the tasks: owned by the group and removed with it. The link is written from
     * TaskGroupAttachment.taskGroup, not from this list.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "taskGroup", fetch = FetchType.LAZY)
    protected List<TaskGroupAttachment> attachments;

    /**
     * A new group starts as a non-template. The field is a Boolean object, so a loaded row may
     * still hold null here.
     */
    @Column(name = "IS_TEMPLATE")
    protected Boolean template = false;

    /**
     * A separate label for a template, up to 200 characters, kept apart from name.
     */
    @Column(name = "TEMPLATE_NAME", length = 200)
    protected String templateName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Rebuilds the enum from the stored id on every call.
     */
    public TaskGroupType getTaskGroupType() {
        return TaskGroupType.fromId(taskGroupType);
    }

    /**
     * A null type clears the column instead of failing on getId.
     */
    public void setTaskGroupType(TaskGroupType taskGroupType) {
        this.taskGroupType = taskGroupType == null ? null : taskGroupType.getId();
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    public User getSubCreator() {
        return subCreator;
    }

    public void setSubCreator(User subCreator) {
        this.subCreator = subCreator;
    }

    public User getInitiator() {
        return initiator;
    }

    public void setInitiator(User initiator) {
        this.initiator = initiator;
    }

    public Card getParentCard() {
        return parentCard;
    }

    public void setParentCard(Card parentCard) {
        this.parentCard = parentCard;
    }

    public Date getDateMeet() {
        return dateMeet;
    }

    public void setDateMeet(Date dateMeet) {
        this.dateMeet = dateMeet;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public User getChairman() {
        return chairman;
    }

    public void setChairman(User chairman) {
        this.chairman = chairman;
    }

    public User getSecretary() {
        return secretary;
    }

    public void setSecretary(User secretary) {
        this.secretary = secretary;
    }

    public String getDiscussed() {
        return discussed;
    }

    public void setDiscussed(String discussed) {
        this.discussed = discussed;
    }

    public String getTextParticipants() {
        return textParticipants;
    }

    public void setTextParticipants(String textParticipants) {
        this.textParticipants = textParticipants;
    }

    public Set<User> getParticipants() {
        return participants;
    }

    /**
     * Stores the caller's set itself, so later changes the caller makes to that set show up here.
     */
    public void setParticipants(Set<User> participants) {
        this.participants = participants;
    }

    public List<TaskGroupTask> getTaskGroupTasks() {
        return taskGroupTasks;
    }

    /**
     * Like the other collection setters, this keeps the list it is given; it does not copy it or
     * set each task's taskGroup.
     */
    public void setTaskGroupTasks(List<TaskGroupTask> taskGroupTasks) {
        this.taskGroupTasks = taskGroupTasks;
    }

    public List<TaskGroupAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<TaskGroupAttachment> attachments) {
        this.attachments = attachments;
    }

    public Boolean getTemplate() {
        return template;
    }

    public void setTemplate(Boolean template) {
        this.template = template;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
