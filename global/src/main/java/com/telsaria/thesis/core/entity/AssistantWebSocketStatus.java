/*
 * Keeps the in-memory state of one assistant web socket session as a non-persistent entity. Each
 * setter reads the previous value through its getter, stores the new one, and calls
 * propertyChanged only when InstanceUtils.propertyValueEquals reports a difference, so listeners
 * hear of real changes alone. The system and assistant status setters add a set-once rule: a
 * non-null value stays until it is cleared with null. Equality and hash code rest on uniqId, which
 * ties identity to a value that any caller can change through its setter.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaClass;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.AbstractNotPersistentEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.sys.CubaEnhanced;

import java.util.Date;

/**
 * Non-persistent entity describing one assistant web socket session; it exists only in memory and
 * is exposed through the metadata model.
 */
@MetaClass(name = "ts$AssistantWebSocketStatus")
@SystemLevel
public class AssistantWebSocketStatus extends AbstractNotPersistentEntity implements CubaEnhanced {

    @MetaProperty
    protected String sessionID;

    @MetaProperty
    protected String additionalInfo;

    @MetaProperty
    protected String uniqId;

    @MetaProperty
    protected String login;

    @MetaProperty
    protected String transport;

    /**
     * The setter stores the given Date reference as is, so later changes made directly to that
     * Date object raise no change event.
     */
    @MetaProperty
    protected Date beginSessionDate;

    @MetaProperty
    protected String actionName;

    @MetaProperty
    protected String systemStatus;

    @MetaProperty
    protected String assistantStatus;

    /**
     * A Boolean rather than a primitive, so null is a third possible value and callers unboxing it
     * must handle null.
     */
    @MetaProperty
    protected Boolean isNotified;

    /**
     * The accessors are named getMain and setMain, while the change event uses the field name
     * isMain.
     */
    @MetaProperty
    protected Boolean isMain;

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        String prev = getSessionID();
        this.sessionID = sessionID;
        if (!InstanceUtils.propertyValueEquals(prev, getSessionID())) {
            propertyChanged("sessionID", prev, getSessionID());
        }
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionslInfo) {
        String prev = getAdditionalInfo();
        this.additionalInfo = additionslInfo;
        if (!InstanceUtils.propertyValueEquals(prev, getAdditionalInfo())) {
            propertyChanged("additionalInfo", prev, getAdditionalInfo());
        }
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        String prev = getLogin();
        this.login = login;
        if (!InstanceUtils.propertyValueEquals(prev, getLogin())) {
            propertyChanged("login", prev, getLogin());
        }
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        String prev = getTransport();
        this.transport = transport;
        if (!InstanceUtils.propertyValueEquals(prev, getTransport())) {
            propertyChanged("transport", prev, getTransport());
        }
    }

    public Date getBeginSessionDate() {
        return beginSessionDate;
    }

    public void setBeginSessionDate(Date beginSessionDate) {
        Date prev = getBeginSessionDate();
        this.beginSessionDate = beginSessionDate;
        if (!InstanceUtils.propertyValueEquals(prev, getBeginSessionDate())) {
            propertyChanged("beginSessionDate", prev, getBeginSessionDate());
        }
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        String prev = getActionName();
        this.actionName = actionName;
        if (!InstanceUtils.propertyValueEquals(prev, getActionName())) {
            propertyChanged("actionName", prev, getActionName());
        }
    }

    public String getSystemStatus() {
        return systemStatus;
    }

    public void setSystemStatus(String systemStatus) {
        // The change event compares against the value read before any assignment.
        String prev = getSystemStatus();
        // a non-null status is only replaced after it has been reset to null
        if (systemStatus == null) {
            this.systemStatus = null;
        }
        // Calling with a different non-null value while one is set leaves the old value and fires
        // no event.
        if (this.systemStatus == null) {
            this.systemStatus = systemStatus;
        }
        // Worked case: with status "A", calling with "B" keeps "A", prev equals current, and no
        // event fires; calling with null fires A to null, and a following call with "B" fires null
        // to B.
        if (!InstanceUtils.propertyValueEquals(prev, getSystemStatus())) {
            propertyChanged("systemStatus", prev, getSystemStatus());
        }
    }

    public String getAssistantStatus() {
        return assistantStatus;
    }

    public void setAssistantStatus(String assistantStatus) {
        String prev = getAssistantStatus();
        // Same rule as systemStatus: a set value must be cleared with null before a new one is
        // accepted.
        if (assistantStatus == null) {
            this.assistantStatus = null;
        }
        // When the argument is null, the first branch has already cleared the field and this
        // branch assigns null again, so the net effect is a plain clear.
        if (this.assistantStatus == null) {
            this.assistantStatus = assistantStatus;
        }
        if (!InstanceUtils.propertyValueEquals(prev, getAssistantStatus())) {
            propertyChanged("assistantStatus", prev, getAssistantStatus());
        }
    }

    public String getUniqId() {
        return uniqId;
    }

    @Override
    public boolean equals(Object obj) {
        // Two statuses are equal when they are the same instance or both carry the same non-null
        // uniqId. hashCode is overridden alongside this and follows uniqId.
        return obj == this || getUniqId() != null && obj instanceof AssistantWebSocketStatus && getUniqId().equals(((AssistantWebSocketStatus)obj).getUniqId());
    }

    @Override
    public int hashCode() {
        // With no uniqId the identity hash is used, which matches equals, since an instance
        // without uniqId equals only itself.
        return getUniqId() != null ? getUniqId().hashCode() : super.hashCode();
    }

    /**
     * Changing uniqId changes both equals and hashCode, so an instance already stored in a
     * hash-based collection can no longer be found there after this call.
     */
    public void setUniqId(String uniqId) {
        String prev = getUniqId();
        this.uniqId = uniqId;
        if (!InstanceUtils.propertyValueEquals(prev, getUniqId())) {
            propertyChanged("uniqId", prev, getUniqId());
        }
    }

    public Boolean getIsNotified() {
        return isNotified;
    }

    public void setIsNotified(Boolean isNotified) {
        Boolean prev = getIsNotified();
        this.isNotified = isNotified;
        if (!InstanceUtils.propertyValueEquals(prev, getIsNotified())) {
            propertyChanged("isNotified", prev, getIsNotified());
        }
    }

    public Boolean getMain() {
        return isMain;
    }

    /**
     * The event is raised under the name isMain with the values read through getMain, before and
     * after the assignment.
     */
    public void setMain(Boolean main) {
        Boolean prev = getMain();
        isMain = main;
        if (!InstanceUtils.propertyValueEquals(prev, getMain())) {
            propertyChanged("isMain", prev, getMain());
        }
    }
}
