/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$Assignment")
@Table(name = "WF_ASSIGNMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class Assignment extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ROLE_ID")
    protected CardRole cardRole;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FINISHED_BY_USER_ID")
    protected User finishedByUser;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "DESCRIPTION", length = 1000)
    protected String description;

    @Column(name = "OUTCOME", length = 255)
    protected String outcome;

    @Lob
    @Column(name = "COMMENT")
    protected String comment;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "FINISHED")
    protected Date finished;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DUE_DATE")
    protected Date dueDate;

    @Column(name = "JBPM_PROCESS_ID", length = 255)
    protected String jbpmProcessId;

    @Column(name = "ITERATION")
    protected Integer iteration;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MASTER_ASSIGNMENT_ID")
    protected Assignment masterAssignment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUB_PROC_CARD_ID")
    protected Card subProcCard;

    @OneToMany(mappedBy = "assignment")
    protected List<CardAttachment> attachments;

    public Card getCard() {
        return _persistence_get_card();
    }

    public void setCard(Card card) {
        Card __prev = this.card;
        _persistence_set_card(card);
        if (!InstanceUtils.propertyValueEquals(__prev, card)) {
            propertyChanged("card", __prev, card);
        }
    }

    public Proc getProc() {
        return _persistence_get_proc();
    }

    public void setProc(Proc proc) {
        Proc __prev = this.proc;
        _persistence_set_proc(proc);
        if (!InstanceUtils.propertyValueEquals(__prev, proc)) {
            propertyChanged("proc", __prev, proc);
        }
    }

    public User getUser() {
        return _persistence_get_user();
    }

    public void setUser(User user) {
        User __prev = this.user;
        _persistence_set_user(user);
        if (!InstanceUtils.propertyValueEquals(__prev, user)) {
            propertyChanged("user", __prev, user);
        }
    }

    public User getFinishedByUser() {
        return _persistence_get_finishedByUser();
    }

    public void setFinishedByUser(User finishedByUser) {
        User __prev = this.finishedByUser;
        _persistence_set_finishedByUser(finishedByUser);
        if (!InstanceUtils.propertyValueEquals(__prev, finishedByUser)) {
            propertyChanged("finishedByUser", __prev, finishedByUser);
        }
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        String __prev = this.name;
        _persistence_set_name(name);
        if (!InstanceUtils.propertyValueEquals(__prev, name)) {
            propertyChanged("name", __prev, name);
        }
    }

    public String getDescription() {
        return _persistence_get_description();
    }

    public void setDescription(String description) {
        String __prev = this.description;
        _persistence_set_description(description);
        if (!InstanceUtils.propertyValueEquals(__prev, description)) {
            propertyChanged("description", __prev, description);
        }
    }

    public String getOutcome() {
        return _persistence_get_outcome();
    }

    public void setOutcome(String outcome) {
        String __prev = this.outcome;
        _persistence_set_outcome(outcome);
        if (!InstanceUtils.propertyValueEquals(__prev, outcome)) {
            propertyChanged("outcome", __prev, outcome);
        }
    }

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String __prev = this.comment;
        _persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(__prev, comment)) {
            propertyChanged("comment", __prev, comment);
        }
    }

    public Date getFinished() {
        return _persistence_get_finished();
    }

    public void setFinished(Date finished) {
        Date __prev = this.finished;
        _persistence_set_finished(finished);
        if (!InstanceUtils.propertyValueEquals(__prev, finished)) {
            propertyChanged("finished", __prev, finished);
        }
    }

    public Date getDueDate() {
        return _persistence_get_dueDate();
    }

    public void setDueDate(Date dueDate) {
        Date __prev = this.dueDate;
        _persistence_set_dueDate(dueDate);
        if (!InstanceUtils.propertyValueEquals(__prev, dueDate)) {
            propertyChanged("dueDate", __prev, dueDate);
        }
    }

    public String getJbpmProcessId() {
        return _persistence_get_jbpmProcessId();
    }

    public void setJbpmProcessId(String jbpmProcessId) {
        String __prev = this.jbpmProcessId;
        _persistence_set_jbpmProcessId(jbpmProcessId);
        if (!InstanceUtils.propertyValueEquals(__prev, jbpmProcessId)) {
            propertyChanged("jbpmProcessId", __prev, jbpmProcessId);
        }
    }

    public Integer getIteration() {
        return _persistence_get_iteration();
    }

    public void setIteration(Integer iteration) {
        Integer __prev = this.iteration;
        _persistence_set_iteration(iteration);
        if (!InstanceUtils.propertyValueEquals(__prev, iteration)) {
            propertyChanged("iteration", __prev, iteration);
        }
    }

    public Assignment getMasterAssignment() {
        return _persistence_get_masterAssignment();
    }

    public void setMasterAssignment(Assignment masterAssignment) {
        Assignment __prev = this.masterAssignment;
        _persistence_set_masterAssignment(masterAssignment);
        if (!InstanceUtils.propertyValueEquals(__prev, masterAssignment)) {
            propertyChanged("masterAssignment", __prev, masterAssignment);
        }
    }

    public Card getSubProcCard() {
        return _persistence_get_subProcCard();
    }

    public void setSubProcCard(Card subProcCard) {
        Card __prev = this.subProcCard;
        _persistence_set_subProcCard(subProcCard);
        if (!InstanceUtils.propertyValueEquals(__prev, subProcCard)) {
            propertyChanged("subProcCard", __prev, subProcCard);
        }
    }

    public List<CardAttachment> getAttachments() {
        return _persistence_get_attachments();
    }

    public void setAttachments(List<CardAttachment> attachments) {
        List<CardAttachment> __prev = this.attachments;
        _persistence_set_attachments(attachments);
        if (!InstanceUtils.propertyValueEquals(__prev, attachments)) {
            propertyChanged("attachments", __prev, attachments);
        }
    }

    protected Card _persistence_get_card() {
        _persistence_checkFetched("card");
        return this.card;
    }

    protected void _persistence_set_card(Card card) {
        _persistence_checkFetchedForSet("card");
        _persistence_propertyChange("card", this.card, card);
        this.card = card;
    }

    protected Proc _persistence_get_proc() {
        _persistence_checkFetched("proc");
        return this.proc;
    }

    protected void _persistence_set_proc(Proc proc) {
        _persistence_checkFetchedForSet("proc");
        _persistence_propertyChange("proc", this.proc, proc);
        this.proc = proc;
    }

    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected User _persistence_get_finishedByUser() {
        _persistence_checkFetched("finishedByUser");
        return this.finishedByUser;
    }

    protected void _persistence_set_finishedByUser(User finishedByUser) {
        _persistence_checkFetchedForSet("finishedByUser");
        _persistence_propertyChange("finishedByUser", this.finishedByUser, finishedByUser);
        this.finishedByUser = finishedByUser;
    }

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    protected void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    protected String _persistence_get_outcome() {
        _persistence_checkFetched("outcome");
        return this.outcome;
    }

    protected void _persistence_set_outcome(String outcome) {
        _persistence_checkFetchedForSet("outcome");
        _persistence_propertyChange("outcome", this.outcome, outcome);
        this.outcome = outcome;
    }

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return this.comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    protected Date _persistence_get_finished() {
        _persistence_checkFetched("finished");
        return this.finished;
    }

    protected void _persistence_set_finished(Date finished) {
        _persistence_checkFetchedForSet("finished");
        _persistence_propertyChange("finished", this.finished, finished);
        this.finished = finished;
    }

    protected Date _persistence_get_dueDate() {
        _persistence_checkFetched("dueDate");
        return this.dueDate;
    }

    protected void _persistence_set_dueDate(Date dueDate) {
        _persistence_checkFetchedForSet("dueDate");
        _persistence_propertyChange("dueDate", this.dueDate, dueDate);
        this.dueDate = dueDate;
    }

    protected String _persistence_get_jbpmProcessId() {
        _persistence_checkFetched("jbpmProcessId");
        return this.jbpmProcessId;
    }

    protected void _persistence_set_jbpmProcessId(String jbpmProcessId) {
        _persistence_checkFetchedForSet("jbpmProcessId");
        _persistence_propertyChange("jbpmProcessId", this.jbpmProcessId, jbpmProcessId);
        this.jbpmProcessId = jbpmProcessId;
    }

    protected Integer _persistence_get_iteration() {
        _persistence_checkFetched("iteration");
        return this.iteration;
    }

    protected void _persistence_set_iteration(Integer iteration) {
        _persistence_checkFetchedForSet("iteration");
        _persistence_propertyChange("iteration", this.iteration, iteration);
        this.iteration = iteration;
    }

    protected Assignment _persistence_get_masterAssignment() {
        _persistence_checkFetched("masterAssignment");
        return this.masterAssignment;
    }

    protected void _persistence_set_masterAssignment(Assignment masterAssignment) {
        _persistence_checkFetchedForSet("masterAssignment");
        _persistence_propertyChange("masterAssignment", this.masterAssignment, masterAssignment);
        this.masterAssignment = masterAssignment;
    }

    protected Card _persistence_get_subProcCard() {
        _persistence_checkFetched("subProcCard");
        return this.subProcCard;
    }

    protected void _persistence_set_subProcCard(Card subProcCard) {
        _persistence_checkFetchedForSet("subProcCard");
        _persistence_propertyChange("subProcCard", this.subProcCard, subProcCard);
        this.subProcCard = subProcCard;
    }

    protected List<CardAttachment> _persistence_get_attachments() {
        _persistence_checkFetched("attachments");
        return this.attachments;
    }

    protected void _persistence_set_attachments(List<CardAttachment> attachments) {
        _persistence_checkFetchedForSet("attachments");
        _persistence_propertyChange("attachments", this.attachments, attachments);
        this.attachments = attachments;
    }

    /** The user the assignment is for, as shown. */
    @MetaProperty
    public String getDisplayUser() {
        return getUser() == null ? "" : getUser().getInstanceName();
    }
    @MetaProperty
    public Boolean getHasAttachments() {
        return getAttachments() != null && !getAttachments().isEmpty();
    }
    /** The outcome as shown: the process's message "<state>.<outcome>" (the action's caption), else the outcome. */
    @MetaProperty
    public String getLocOutcomeResult() {
        String outcome = getOutcome();
        Proc proc = getProc();
        if (outcome == null || getName() == null || proc == null || proc.getMessagesPack() == null) {
            return outcome;
        }
        String caption = com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.class)
                .findMessage(proc.getMessagesPack(), getName() + "." + outcome, null);
        return caption == null ? outcome : caption;
    }

    public CardRole getCardRole() {
        return _persistence_get_cardRole();
    }

    public void setCardRole(CardRole cardRole) {
        CardRole __prev = this.cardRole;
        _persistence_set_cardRole(cardRole);
        if (!InstanceUtils.propertyValueEquals(__prev, cardRole)) {
            propertyChanged("cardRole", __prev, cardRole);
        }
    }

    protected CardRole _persistence_get_cardRole() {
        _persistence_checkFetched("cardRole");
        return this.cardRole;
    }

    protected void _persistence_set_cardRole(CardRole cardRole) {
        _persistence_checkFetchedForSet("cardRole");
        _persistence_propertyChange("cardRole", this.cardRole, cardRole);
        this.cardRole = cardRole;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "cardRole": return cardRole;
            case "card": return card;
            case "proc": return proc;
            case "user": return user;
            case "finishedByUser": return finishedByUser;
            case "name": return name;
            case "description": return description;
            case "outcome": return outcome;
            case "comment": return comment;
            case "finished": return finished;
            case "dueDate": return dueDate;
            case "jbpmProcessId": return jbpmProcessId;
            case "iteration": return iteration;
            case "masterAssignment": return masterAssignment;
            case "subProcCard": return subProcCard;
            case "attachments": return attachments;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "cardRole": cardRole = (CardRole) value; return;
            case "card": card = (Card) value; return;
            case "proc": proc = (Proc) value; return;
            case "user": user = (User) value; return;
            case "finishedByUser": finishedByUser = (User) value; return;
            case "name": name = (String) value; return;
            case "description": description = (String) value; return;
            case "outcome": outcome = (String) value; return;
            case "comment": comment = (String) value; return;
            case "finished": finished = (Date) value; return;
            case "dueDate": dueDate = (Date) value; return;
            case "jbpmProcessId": jbpmProcessId = (String) value; return;
            case "iteration": iteration = (Integer) value; return;
            case "masterAssignment": masterAssignment = (Assignment) value; return;
            case "subProcCard": subProcCard = (Card) value; return;
            case "attachments": attachments = (List<CardAttachment>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The assignment's name as shown: its text in the process's message pack, or the name itself. */
    @MetaProperty
    public String getLocName() {
        String name = getName();
        Proc proc = getProc();
        if (name == null || proc == null || proc.getMessagesPack() == null) {
            return name;
        }
        String caption = com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Messages.class).getMessage(proc.getMessagesPack(), name);
        return caption == null ? name : caption;
    }
}
