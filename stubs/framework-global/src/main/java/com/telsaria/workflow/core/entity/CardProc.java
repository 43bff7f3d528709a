/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/**
 * Link between a card and a process, holding an active flag, a sort order, a state string, a start
 * count that starts at 0 and a process id; rows share the table by JPA single-table inheritance,
 * and this base class stores TYPE 0. Setters write through fetch-checked helpers and call
 * propertyChanged only on a real change, while _persistence_get and _persistence_set reach fields
 * by name without those checks. getLocState splits state on commas, skips empty parts and joins
 * the message of each activity with ", ", so ",A,B," gives two captions; it returns state
 * unchanged when state, the process or its messages pack is null.
 */
@Entity(name = "wf$CardProc")
@Table(name = "WF_CARD_PROC")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class CardProc extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @Column(name = "ACTIVE")
    protected Boolean active;

    @Column(name = "SORT_ORDER")
    protected Integer sortOrder;

    @Column(name = "STATE", length = 255)
    protected String state;

    @Column(name = "START_COUNT")
    protected Integer startCount = 0;

    @Column(name = "JBPM_PROCESS_ID", length = 255)
    protected String jbpmProcessId;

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

    public Boolean getActive() {
        return _persistence_get_active();
    }

    public void setActive(Boolean active) {
        Boolean __prev = this.active;
        _persistence_set_active(active);
        if (!InstanceUtils.propertyValueEquals(__prev, active)) {
            propertyChanged("active", __prev, active);
        }
    }

    public Integer getSortOrder() {
        return _persistence_get_sortOrder();
    }

    public void setSortOrder(Integer sortOrder) {
        Integer __prev = this.sortOrder;
        _persistence_set_sortOrder(sortOrder);
        if (!InstanceUtils.propertyValueEquals(__prev, sortOrder)) {
            propertyChanged("sortOrder", __prev, sortOrder);
        }
    }

    public String getState() {
        return _persistence_get_state();
    }

    /** The state's activities (",A,B,") named in the messages of the process ("A caption, B caption"). */
    @MetaProperty
    public String getLocState() {
        String state = getState();
        if (state == null || getProc() == null || getProc().getMessagesPack() == null)
            return state;
        com.telsaria.cuba.core.global.Messages messages = com.telsaria.cuba.core.global.AppBeans.get(
                com.telsaria.cuba.core.global.Messages.NAME);
        List<String> names = new ArrayList<>();
        for (String activity : state.split(",")) {
            if (!activity.isEmpty())
                names.add(messages.getMessage(getProc().getMessagesPack(), activity));
        }
        return String.join(", ", names);
    }

    public void setState(String state) {
        String __prev = this.state;
        _persistence_set_state(state);
        if (!InstanceUtils.propertyValueEquals(__prev, state)) {
            propertyChanged("state", __prev, state);
        }
    }

    public Integer getStartCount() {
        return _persistence_get_startCount();
    }

    public void setStartCount(Integer startCount) {
        Integer __prev = this.startCount;
        _persistence_set_startCount(startCount);
        if (!InstanceUtils.propertyValueEquals(__prev, startCount)) {
            propertyChanged("startCount", __prev, startCount);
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

    protected Boolean _persistence_get_active() {
        _persistence_checkFetched("active");
        return this.active;
    }

    protected void _persistence_set_active(Boolean active) {
        _persistence_checkFetchedForSet("active");
        _persistence_propertyChange("active", this.active, active);
        this.active = active;
    }

    protected Integer _persistence_get_sortOrder() {
        _persistence_checkFetched("sortOrder");
        return this.sortOrder;
    }

    protected void _persistence_set_sortOrder(Integer sortOrder) {
        _persistence_checkFetchedForSet("sortOrder");
        _persistence_propertyChange("sortOrder", this.sortOrder, sortOrder);
        this.sortOrder = sortOrder;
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

    protected Integer _persistence_get_startCount() {
        _persistence_checkFetched("startCount");
        return this.startCount;
    }

    protected void _persistence_set_startCount(Integer startCount) {
        _persistence_checkFetchedForSet("startCount");
        _persistence_propertyChange("startCount", this.startCount, startCount);
        this.startCount = startCount;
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


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "card": return card;
            case "proc": return proc;
            case "active": return active;
            case "sortOrder": return sortOrder;
            case "state": return state;
            case "startCount": return startCount;
            case "jbpmProcessId": return jbpmProcessId;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "card": card = (Card) value; return;
            case "proc": proc = (Proc) value; return;
            case "active": active = (Boolean) value; return;
            case "sortOrder": sortOrder = (Integer) value; return;
            case "state": state = (String) value; return;
            case "startCount": startCount = (Integer) value; return;
            case "jbpmProcessId": jbpmProcessId = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
