/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$DefaultProcActor")
@Table(name = "WF_DEFAULT_PROC_ACTOR")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
public class DefaultProcActor extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ROLE_ID")
    protected ProcRole procRole;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "NOTIFY_BY_EMAIL")
    protected Boolean notifyByEmail;

    @Column(name = "NOTIFY_BY_CARD_INFO")
    protected Boolean notifyByCardInfo;

    @Column(name = "SORT_ORDER")
    protected Integer sortOrder;

    public ProcRole getProcRole() {
        return _persistence_get_procRole();
    }

    public void setProcRole(ProcRole procRole) {
        ProcRole __prev = this.procRole;
        _persistence_set_procRole(procRole);
        if (!InstanceUtils.propertyValueEquals(__prev, procRole)) {
            propertyChanged("procRole", __prev, procRole);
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

    public Boolean getNotifyByEmail() {
        return _persistence_get_notifyByEmail();
    }

    public void setNotifyByEmail(Boolean notifyByEmail) {
        Boolean __prev = this.notifyByEmail;
        _persistence_set_notifyByEmail(notifyByEmail);
        if (!InstanceUtils.propertyValueEquals(__prev, notifyByEmail)) {
            propertyChanged("notifyByEmail", __prev, notifyByEmail);
        }
    }

    public Boolean getNotifyByCardInfo() {
        return _persistence_get_notifyByCardInfo();
    }

    public void setNotifyByCardInfo(Boolean notifyByCardInfo) {
        Boolean __prev = this.notifyByCardInfo;
        _persistence_set_notifyByCardInfo(notifyByCardInfo);
        if (!InstanceUtils.propertyValueEquals(__prev, notifyByCardInfo)) {
            propertyChanged("notifyByCardInfo", __prev, notifyByCardInfo);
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

    protected ProcRole _persistence_get_procRole() {
        _persistence_checkFetched("procRole");
        return this.procRole;
    }

    protected void _persistence_set_procRole(ProcRole procRole) {
        _persistence_checkFetchedForSet("procRole");
        _persistence_propertyChange("procRole", this.procRole, procRole);
        this.procRole = procRole;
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

    protected Boolean _persistence_get_notifyByEmail() {
        _persistence_checkFetched("notifyByEmail");
        return this.notifyByEmail;
    }

    protected void _persistence_set_notifyByEmail(Boolean notifyByEmail) {
        _persistence_checkFetchedForSet("notifyByEmail");
        _persistence_propertyChange("notifyByEmail", this.notifyByEmail, notifyByEmail);
        this.notifyByEmail = notifyByEmail;
    }

    protected Boolean _persistence_get_notifyByCardInfo() {
        _persistence_checkFetched("notifyByCardInfo");
        return this.notifyByCardInfo;
    }

    protected void _persistence_set_notifyByCardInfo(Boolean notifyByCardInfo) {
        _persistence_checkFetchedForSet("notifyByCardInfo");
        _persistence_propertyChange("notifyByCardInfo", this.notifyByCardInfo, notifyByCardInfo);
        this.notifyByCardInfo = notifyByCardInfo;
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


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "procRole": return procRole;
            case "user": return user;
            case "notifyByEmail": return notifyByEmail;
            case "notifyByCardInfo": return notifyByCardInfo;
            case "sortOrder": return sortOrder;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "procRole": procRole = (ProcRole) value; return;
            case "user": user = (User) value; return;
            case "notifyByEmail": notifyByEmail = (Boolean) value; return;
            case "notifyByCardInfo": notifyByCardInfo = (Boolean) value; return;
            case "sortOrder": sortOrder = (Integer) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
