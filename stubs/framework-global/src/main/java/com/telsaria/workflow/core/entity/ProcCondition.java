/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$ProcCondition")
@Table(name = "WF_PROC_CONDITION")
public class ProcCondition extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "IN_EXPR")
    protected Boolean inExpr;

    @ManyToMany
    @JoinTable(name = "WF_PROC_CONDITION_STATE", joinColumns = @JoinColumn(name = "CONDITION_ID"), inverseJoinColumns = @JoinColumn(name = "STATE_ID"))
    protected List<ProcState> states;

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

    public Boolean getInExpr() {
        return _persistence_get_inExpr();
    }

    public void setInExpr(Boolean inExpr) {
        Boolean __prev = this.inExpr;
        _persistence_set_inExpr(inExpr);
        if (!InstanceUtils.propertyValueEquals(__prev, inExpr)) {
            propertyChanged("inExpr", __prev, inExpr);
        }
    }

    public List<ProcState> getStates() {
        return _persistence_get_states();
    }

    public void setStates(List<ProcState> states) {
        List<ProcState> __prev = this.states;
        _persistence_set_states(states);
        if (!InstanceUtils.propertyValueEquals(__prev, states)) {
            propertyChanged("states", __prev, states);
        }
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

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected Boolean _persistence_get_inExpr() {
        _persistence_checkFetched("inExpr");
        return this.inExpr;
    }

    protected void _persistence_set_inExpr(Boolean inExpr) {
        _persistence_checkFetchedForSet("inExpr");
        _persistence_propertyChange("inExpr", this.inExpr, inExpr);
        this.inExpr = inExpr;
    }

    protected List<ProcState> _persistence_get_states() {
        _persistence_checkFetched("states");
        return this.states;
    }

    protected void _persistence_set_states(List<ProcState> states) {
        _persistence_checkFetchedForSet("states");
        _persistence_propertyChange("states", this.states, states);
        this.states = states;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "proc": return proc;
            case "name": return name;
            case "inExpr": return inExpr;
            case "states": return states;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "proc": proc = (Proc) value; return;
            case "name": name = (String) value; return;
            case "inExpr": inExpr = (Boolean) value; return;
            case "states": states = (List<ProcState>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
