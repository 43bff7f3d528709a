/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$ProcRole")
@Table(name = "WF_PROC_ROLE")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class ProcRole extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "CODE", length = 50)
    protected String code;

    @Column(name = "NAME", length = 255)
    protected String name;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @Column(name = "MULTI_USER")
    protected Boolean multiUser;

    @Column(name = "INVISIBLE")
    protected Boolean invisible;

    @Column(name = "ASSIGN_TO_CREATOR")
    protected Boolean assignToCreator;

    @Column(name = "SORT_ORDER")
    protected Integer sortOrder;

    @Column(name = "ORDER_FILLING_TYPE", length = 1)
    protected String orderFillingType;

    public String getCode() {
        return _persistence_get_code();
    }

    public void setCode(String code) {
        String __prev = this.code;
        _persistence_set_code(code);
        if (!InstanceUtils.propertyValueEquals(__prev, code)) {
            propertyChanged("code", __prev, code);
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

    public Boolean getMultiUser() {
        return _persistence_get_multiUser();
    }

    public void setMultiUser(Boolean multiUser) {
        Boolean __prev = this.multiUser;
        _persistence_set_multiUser(multiUser);
        if (!InstanceUtils.propertyValueEquals(__prev, multiUser)) {
            propertyChanged("multiUser", __prev, multiUser);
        }
    }

    public Boolean getInvisible() {
        return _persistence_get_invisible();
    }

    public void setInvisible(Boolean invisible) {
        Boolean __prev = this.invisible;
        _persistence_set_invisible(invisible);
        if (!InstanceUtils.propertyValueEquals(__prev, invisible)) {
            propertyChanged("invisible", __prev, invisible);
        }
    }

    public Boolean getAssignToCreator() {
        return _persistence_get_assignToCreator();
    }

    public void setAssignToCreator(Boolean assignToCreator) {
        Boolean __prev = this.assignToCreator;
        _persistence_set_assignToCreator(assignToCreator);
        if (!InstanceUtils.propertyValueEquals(__prev, assignToCreator)) {
            propertyChanged("assignToCreator", __prev, assignToCreator);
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

    public OrderFillingType getOrderFillingType() {
        return OrderFillingType.fromId(_persistence_get_orderFillingType());
    }

    public void setOrderFillingType(OrderFillingType value) {
        OrderFillingType __prev = getOrderFillingType();
        _persistence_set_orderFillingType(value == null ? null : value.getId());
        if (!InstanceUtils.propertyValueEquals(__prev, value)) {
            propertyChanged("orderFillingType", __prev, value);
        }
    }

    protected String _persistence_get_code() {
        _persistence_checkFetched("code");
        return this.code;
    }

    protected void _persistence_set_code(String code) {
        _persistence_checkFetchedForSet("code");
        _persistence_propertyChange("code", this.code, code);
        this.code = code;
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

    protected Proc _persistence_get_proc() {
        _persistence_checkFetched("proc");
        return this.proc;
    }

    protected void _persistence_set_proc(Proc proc) {
        _persistence_checkFetchedForSet("proc");
        _persistence_propertyChange("proc", this.proc, proc);
        this.proc = proc;
    }

    protected Boolean _persistence_get_multiUser() {
        _persistence_checkFetched("multiUser");
        return this.multiUser;
    }

    protected void _persistence_set_multiUser(Boolean multiUser) {
        _persistence_checkFetchedForSet("multiUser");
        _persistence_propertyChange("multiUser", this.multiUser, multiUser);
        this.multiUser = multiUser;
    }

    protected Boolean _persistence_get_invisible() {
        _persistence_checkFetched("invisible");
        return this.invisible;
    }

    protected void _persistence_set_invisible(Boolean invisible) {
        _persistence_checkFetchedForSet("invisible");
        _persistence_propertyChange("invisible", this.invisible, invisible);
        this.invisible = invisible;
    }

    protected Boolean _persistence_get_assignToCreator() {
        _persistence_checkFetched("assignToCreator");
        return this.assignToCreator;
    }

    protected void _persistence_set_assignToCreator(Boolean assignToCreator) {
        _persistence_checkFetchedForSet("assignToCreator");
        _persistence_propertyChange("assignToCreator", this.assignToCreator, assignToCreator);
        this.assignToCreator = assignToCreator;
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

    protected String _persistence_get_orderFillingType() {
        _persistence_checkFetched("orderFillingType");
        return this.orderFillingType;
    }

    protected void _persistence_set_orderFillingType(String orderFillingType) {
        _persistence_checkFetchedForSet("orderFillingType");
        _persistence_propertyChange("orderFillingType", this.orderFillingType, orderFillingType);
        this.orderFillingType = orderFillingType;
    }


    /**
     * Neither this switch nor _persistence_set has a case for "role" or "defaultProcActors", so
     * both names fall through to the superclass. A woven entity handles each attribute it maps in
     * its own switch.
     */
    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "code": return code;
            case "name": return name;
            case "proc": return proc;
            case "multiUser": return multiUser;
            case "invisible": return invisible;
            case "assignToCreator": return assignToCreator;
            case "sortOrder": return sortOrder;
            case "orderFillingType": return orderFillingType;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "code": code = (String) value; return;
            case "name": name = (String) value; return;
            case "proc": proc = (Proc) value; return;
            case "multiUser": multiUser = (Boolean) value; return;
            case "invisible": invisible = (Boolean) value; return;
            case "assignToCreator": assignToCreator = (Boolean) value; return;
            case "sortOrder": sortOrder = (Integer) value; return;
            case "orderFillingType": orderFillingType = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The security role whose users may take this process role. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ROLE_ID")
    protected com.telsaria.cuba.security.entity.Role role;

    /**
     * Returns the field directly and skips the _persistence_checkFetched call that the other
     * getters in this stub make. In a woven entity, every mapped attribute goes through the
     * fetched check, including this lazy reference.
     */
    public com.telsaria.cuba.security.entity.Role getRole() {
        return role;
    }

    /**
     * Writes the field without _persistence_checkFetchedForSet or _persistence_propertyChange, so
     * only propertyChanged reports the change. In the enhanced framework entity, this setter goes
     * through the same persistence hooks as the others.
     */
    public void setRole(com.telsaria.cuba.security.entity.Role role) {
        com.telsaria.cuba.security.entity.Role __prev = this.role;
        this.role = role;
        if (!InstanceUtils.propertyValueEquals(__prev, role)) {
            propertyChanged("role", __prev, role);
        }
    }

    /** The actors the process role is filled with by default. */
    @OneToMany(mappedBy = "procRole")
    @Composition
    protected List<DefaultProcActor> defaultProcActors;

    /**
     * Like getRole, returns the field with no fetched check, which the enhanced framework entity
     * would make for this mapped collection.
     */
    public List<DefaultProcActor> getDefaultProcActors() {
        return defaultProcActors;
    }

    public void setDefaultProcActors(List<DefaultProcActor> defaultProcActors) {
        List<DefaultProcActor> __prev = this.defaultProcActors;
        this.defaultProcActors = defaultProcActors;
        if (!InstanceUtils.propertyValueEquals(__prev, defaultProcActors)) {
            propertyChanged("defaultProcActors", __prev, defaultProcActors);
        }
    }
}
