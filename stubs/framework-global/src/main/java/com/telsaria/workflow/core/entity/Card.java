/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$Card")
@Table(name = "WF_CARD")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "CARD_TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|description")
public class Card extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced, com.telsaria.cuba.core.entity.Categorized {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_FAMILY_ID")
    protected ProcFamily procFamily;

    @Column(name = "DESCRIPTION", length = 1000)
    protected String description;

    @Column(name = "STATE", length = 255)
    protected String state;

    @Column(name = "JBPM_PROCESS_ID", length = 255)
    protected String jbpmProcessId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CREATOR_ID")
    protected User creator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_CARD_ID")
    protected Card parentCard;

    @Column(name = "PARENT_CARD_ACCESS")
    protected Boolean parentCardAccess = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CATEGORY_ID")
    protected Category category;

    @Column(name = "HAS_ATTACHMENTS")
    protected Boolean hasAttachments = false;

    @Column(name = "HAS_ATTRIBUTES")
    protected Boolean hasAttributes;

    @OneToMany(mappedBy = "card")
    @Composition
    protected List<CardProc> procs;

    @OneToMany(mappedBy = "card")
    @Composition
    protected List<CardRole> roles;

    @OneToMany(mappedBy = "card")
    @Composition
    protected List<CardAttachment> attachments;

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

    public String getState() {
        return _persistence_get_state();
    }

    public void setState(String state) {
        String __prev = this.state;
        _persistence_set_state(state);
        if (!InstanceUtils.propertyValueEquals(__prev, state)) {
            propertyChanged("state", __prev, state);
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

    public User getCreator() {
        return _persistence_get_creator();
    }

    public void setCreator(User creator) {
        User __prev = this.creator;
        _persistence_set_creator(creator);
        if (!InstanceUtils.propertyValueEquals(__prev, creator)) {
            propertyChanged("creator", __prev, creator);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    public void setSubstitutedCreator(User substitutedCreator) {
        User __prev = this.substitutedCreator;
        _persistence_set_substitutedCreator(substitutedCreator);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutedCreator)) {
            propertyChanged("substitutedCreator", __prev, substitutedCreator);
        }
    }

    public Card getParentCard() {
        return _persistence_get_parentCard();
    }

    public void setParentCard(Card parentCard) {
        Card __prev = this.parentCard;
        _persistence_set_parentCard(parentCard);
        if (!InstanceUtils.propertyValueEquals(__prev, parentCard)) {
            propertyChanged("parentCard", __prev, parentCard);
        }
    }

    public Boolean getParentCardAccess() {
        return _persistence_get_parentCardAccess();
    }

    public void setParentCardAccess(Boolean parentCardAccess) {
        Boolean __prev = this.parentCardAccess;
        _persistence_set_parentCardAccess(parentCardAccess);
        if (!InstanceUtils.propertyValueEquals(__prev, parentCardAccess)) {
            propertyChanged("parentCardAccess", __prev, parentCardAccess);
        }
    }

    public Category getCategory() {
        return _persistence_get_category();
    }

    public void setCategory(Category category) {
        Category __prev = this.category;
        _persistence_set_category(category);
        if (!InstanceUtils.propertyValueEquals(__prev, category)) {
            propertyChanged("category", __prev, category);
        }
    }

    public Boolean getHasAttachments() {
        return _persistence_get_hasAttachments();
    }

    public void setHasAttachments(Boolean hasAttachments) {
        Boolean __prev = this.hasAttachments;
        _persistence_set_hasAttachments(hasAttachments);
        if (!InstanceUtils.propertyValueEquals(__prev, hasAttachments)) {
            propertyChanged("hasAttachments", __prev, hasAttachments);
        }
    }

    public Boolean getHasAttributes() {
        return _persistence_get_hasAttributes();
    }

    public void setHasAttributes(Boolean hasAttributes) {
        Boolean __prev = this.hasAttributes;
        _persistence_set_hasAttributes(hasAttributes);
        if (!InstanceUtils.propertyValueEquals(__prev, hasAttributes)) {
            propertyChanged("hasAttributes", __prev, hasAttributes);
        }
    }

    public List<CardProc> getProcs() {
        return _persistence_get_procs();
    }

    public void setProcs(List<CardProc> procs) {
        List<CardProc> __prev = this.procs;
        _persistence_set_procs(procs);
        if (!InstanceUtils.propertyValueEquals(__prev, procs)) {
            propertyChanged("procs", __prev, procs);
        }
    }

    public List<CardRole> getRoles() {
        return _persistence_get_roles();
    }

    public void setRoles(List<CardRole> roles) {
        List<CardRole> __prev = this.roles;
        _persistence_set_roles(roles);
        if (!InstanceUtils.propertyValueEquals(__prev, roles)) {
            propertyChanged("roles", __prev, roles);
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

    protected String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    protected void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    protected String _persistence_get_state() {
        _persistence_checkFetched("state");
        return this.state;
    }

    protected void _persistence_set_state(String state) {
        _persistence_checkFetchedForSet("state");
        _persistence_propertyChange("state", this.state, state);
        this.state = state;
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

    protected Proc _persistence_get_proc() {
        _persistence_checkFetched("proc");
        return this.proc;
    }

    protected void _persistence_set_proc(Proc proc) {
        _persistence_checkFetchedForSet("proc");
        _persistence_propertyChange("proc", this.proc, proc);
        this.proc = proc;
    }

    protected User _persistence_get_creator() {
        _persistence_checkFetched("creator");
        return this.creator;
    }

    protected void _persistence_set_creator(User creator) {
        _persistence_checkFetchedForSet("creator");
        _persistence_propertyChange("creator", this.creator, creator);
        this.creator = creator;
    }

    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        return this.substitutedCreator;
    }

    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
    }

    protected Card _persistence_get_parentCard() {
        _persistence_checkFetched("parentCard");
        return this.parentCard;
    }

    protected void _persistence_set_parentCard(Card parentCard) {
        _persistence_checkFetchedForSet("parentCard");
        _persistence_propertyChange("parentCard", this.parentCard, parentCard);
        this.parentCard = parentCard;
    }

    protected Boolean _persistence_get_parentCardAccess() {
        _persistence_checkFetched("parentCardAccess");
        return this.parentCardAccess;
    }

    protected void _persistence_set_parentCardAccess(Boolean parentCardAccess) {
        _persistence_checkFetchedForSet("parentCardAccess");
        _persistence_propertyChange("parentCardAccess", this.parentCardAccess, parentCardAccess);
        this.parentCardAccess = parentCardAccess;
    }

    protected Category _persistence_get_category() {
        _persistence_checkFetched("category");
        return this.category;
    }

    protected void _persistence_set_category(Category category) {
        _persistence_checkFetchedForSet("category");
        _persistence_propertyChange("category", this.category, category);
        this.category = category;
    }

    protected Boolean _persistence_get_hasAttachments() {
        _persistence_checkFetched("hasAttachments");
        return this.hasAttachments;
    }

    protected void _persistence_set_hasAttachments(Boolean hasAttachments) {
        _persistence_checkFetchedForSet("hasAttachments");
        _persistence_propertyChange("hasAttachments", this.hasAttachments, hasAttachments);
        this.hasAttachments = hasAttachments;
    }

    protected Boolean _persistence_get_hasAttributes() {
        _persistence_checkFetched("hasAttributes");
        return this.hasAttributes;
    }

    protected void _persistence_set_hasAttributes(Boolean hasAttributes) {
        _persistence_checkFetchedForSet("hasAttributes");
        _persistence_propertyChange("hasAttributes", this.hasAttributes, hasAttributes);
        this.hasAttributes = hasAttributes;
    }

    protected List<CardProc> _persistence_get_procs() {
        _persistence_checkFetched("procs");
        return this.procs;
    }

    protected void _persistence_set_procs(List<CardProc> procs) {
        _persistence_checkFetchedForSet("procs");
        _persistence_propertyChange("procs", this.procs, procs);
        this.procs = procs;
    }

    protected List<CardRole> _persistence_get_roles() {
        _persistence_checkFetched("roles");
        return this.roles;
    }

    protected void _persistence_set_roles(List<CardRole> roles) {
        _persistence_checkFetchedForSet("roles");
        _persistence_propertyChange("roles", this.roles, roles);
        this.roles = roles;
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

    /** The state as shown: the state itself (subclasses localize it). */
    @MetaProperty
    /** The state's activities (",A,B,") named in the messages of the card's process ("A caption, B caption"). */
    public String getLocState() {
        String state = getState();
        if (state == null || getProc() == null || getProc().getMessagesPack() == null)
            return state;
        Messages messages = AppBeans.get(Messages.NAME);
        List<String> names = new ArrayList<>();
        for (String activity : state.split(",")) {
            if (!activity.isEmpty())
                names.add(messages.getMessage(getProc().getMessagesPack(), activity));
        }
        return String.join(", ", names);
    }

    public ProcFamily getProcFamily() {
        return _persistence_get_procFamily();
    }

    public void setProcFamily(ProcFamily procFamily) {
        ProcFamily __prev = this.procFamily;
        _persistence_set_procFamily(procFamily);
        if (!InstanceUtils.propertyValueEquals(__prev, procFamily)) {
            propertyChanged("procFamily", __prev, procFamily);
        }
    }

    protected ProcFamily _persistence_get_procFamily() {
        _persistence_checkFetched("procFamily");
        return this.procFamily;
    }

    protected void _persistence_set_procFamily(ProcFamily procFamily) {
        _persistence_checkFetchedForSet("procFamily");
        _persistence_propertyChange("procFamily", this.procFamily, procFamily);
        this.procFamily = procFamily;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "procFamily": return procFamily;
            case "description": return description;
            case "state": return state;
            case "jbpmProcessId": return jbpmProcessId;
            case "proc": return proc;
            case "creator": return creator;
            case "substitutedCreator": return substitutedCreator;
            case "parentCard": return parentCard;
            case "parentCardAccess": return parentCardAccess;
            case "category": return category;
            case "hasAttachments": return hasAttachments;
            case "hasAttributes": return hasAttributes;
            case "procs": return procs;
            case "roles": return roles;
            case "attachments": return attachments;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "procFamily": procFamily = (ProcFamily) value; return;
            case "description": description = (String) value; return;
            case "state": state = (String) value; return;
            case "jbpmProcessId": jbpmProcessId = (String) value; return;
            case "proc": proc = (Proc) value; return;
            case "creator": creator = (User) value; return;
            case "substitutedCreator": substitutedCreator = (User) value; return;
            case "parentCard": parentCard = (Card) value; return;
            case "parentCardAccess": parentCardAccess = (Boolean) value; return;
            case "category": category = (Category) value; return;
            case "hasAttachments": hasAttachments = (Boolean) value; return;
            case "hasAttributes": hasAttributes = (Boolean) value; return;
            case "procs": procs = (List<CardProc>) value; return;
            case "roles": roles = (List<CardRole>) value; return;
            case "attachments": attachments = (List<CardAttachment>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** Process variables handed to the process when it starts; not stored. */
    @Transient
    protected Map<String, Object> initialProcessVariables;

    public Map<String, Object> getInitialProcessVariables() {
        return initialProcessVariables;
    }

    public void setInitialProcessVariables(Map<String, Object> initialProcessVariables) {
        this.initialProcessVariables = initialProcessVariables;
    }

    @OneToMany(mappedBy = "card")
    protected Set<Assignment> assignments;

    public Set<Assignment> getAssignments() {
        _persistence_checkFetched("assignments");
        return assignments;
    }

    public void setAssignments(Set<Assignment> assignments) {
        Set<Assignment> __prev = this.assignments;
        _persistence_checkFetchedForSet("assignments");
        _persistence_propertyChange("assignments", __prev, assignments);
        this.assignments = assignments;
    }

    /** The top card of the card's family: the card itself, or the topmost of its parent cards. */
    public Card getFamilyTop() {
        Card top = this;
        while (top.getParentCard() != null) {
            top = top.getParentCard();
        }
        return top;
    }

    /** A card of a subprocess: its process family is headed by another card. */
    public boolean isSubProcCard() {
        ProcFamily family = getProcFamily();
        return family != null && family.getCard() != null && !this.equals(family.getCard());
    }

    /** The cards whose parent card this card is. */
    @OneToMany(mappedBy = "parentCard")
    protected Set<Card> subCards;

    public Set<Card> getSubCards() {
        _persistence_checkFetched("subCards");
        return subCards;
    }

    public void setSubCards(Set<Card> subCards) {
        Set<Card> __prev = this.subCards;
        _persistence_checkFetchedForSet("subCards");
        _persistence_propertyChange("subCards", __prev, subCards);
        this.subCards = subCards;
    }
}
