/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/**
 * Information row tied to a card and a user, holding an integer type, a description, an execution
 * id and an activity name. Each public setter stores its value through a _persistence_set_ helper
 * that checks the attribute is fetched, and it calls propertyChanged only when InstanceUtils finds
 * the old and new values unequal. The overridden _persistence_get and _persistence_set reach the
 * same six fields by attribute name without the fetch checks, and they pass any other name to the
 * superclass.
 */
@Entity(name = "wf$CardInfo")
@Table(name = "WF_CARD_INFO")
public class CardInfo extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CARD_ID")
    protected Card card;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "TYPE")
    protected Integer type;

    @Lob
    @Column(name = "DESCRIPTION")
    protected String description;

    @Column(name = "JBPM_EXECUTION_ID", length = 255)
    protected String jbpmExecutionId;

    @Column(name = "ACTIVITY", length = 255)
    protected String activity;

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

    public Integer getType() {
        return _persistence_get_type();
    }

    public void setType(Integer type) {
        Integer __prev = this.type;
        _persistence_set_type(type);
        if (!InstanceUtils.propertyValueEquals(__prev, type)) {
            propertyChanged("type", __prev, type);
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

    public String getJbpmExecutionId() {
        return _persistence_get_jbpmExecutionId();
    }

    public void setJbpmExecutionId(String jbpmExecutionId) {
        String __prev = this.jbpmExecutionId;
        _persistence_set_jbpmExecutionId(jbpmExecutionId);
        if (!InstanceUtils.propertyValueEquals(__prev, jbpmExecutionId)) {
            propertyChanged("jbpmExecutionId", __prev, jbpmExecutionId);
        }
    }

    public String getActivity() {
        return _persistence_get_activity();
    }

    public void setActivity(String activity) {
        String __prev = this.activity;
        _persistence_set_activity(activity);
        if (!InstanceUtils.propertyValueEquals(__prev, activity)) {
            propertyChanged("activity", __prev, activity);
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

    protected User _persistence_get_user() {
        _persistence_checkFetched("user");
        return this.user;
    }

    protected void _persistence_set_user(User user) {
        _persistence_checkFetchedForSet("user");
        _persistence_propertyChange("user", this.user, user);
        this.user = user;
    }

    protected Integer _persistence_get_type() {
        _persistence_checkFetched("type");
        return this.type;
    }

    protected void _persistence_set_type(Integer type) {
        _persistence_checkFetchedForSet("type");
        _persistence_propertyChange("type", this.type, type);
        this.type = type;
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

    protected String _persistence_get_jbpmExecutionId() {
        _persistence_checkFetched("jbpmExecutionId");
        return this.jbpmExecutionId;
    }

    protected void _persistence_set_jbpmExecutionId(String jbpmExecutionId) {
        _persistence_checkFetchedForSet("jbpmExecutionId");
        _persistence_propertyChange("jbpmExecutionId", this.jbpmExecutionId, jbpmExecutionId);
        this.jbpmExecutionId = jbpmExecutionId;
    }

    protected String _persistence_get_activity() {
        _persistence_checkFetched("activity");
        return this.activity;
    }

    protected void _persistence_set_activity(String activity) {
        _persistence_checkFetchedForSet("activity");
        _persistence_propertyChange("activity", this.activity, activity);
        this.activity = activity;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "card": return card;
            case "user": return user;
            case "type": return type;
            case "description": return description;
            case "jbpmExecutionId": return jbpmExecutionId;
            case "activity": return activity;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "card": card = (Card) value; return;
            case "user": user = (User) value; return;
            case "type": type = (Integer) value; return;
            case "description": description = (String) value; return;
            case "jbpmExecutionId": jbpmExecutionId = (String) value; return;
            case "activity": activity = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
