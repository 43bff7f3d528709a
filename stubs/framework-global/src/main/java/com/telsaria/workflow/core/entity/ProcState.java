/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$ProcState")
@Table(name = "WF_PROC_STATE")
@NamePattern("%s|name")
public class ProcState extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "LOC_NAME", length = 1000)
    protected String locName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ID")
    protected Proc proc;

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

    public String getLocName() {
        return _persistence_get_locName();
    }

    public void setLocName(String locName) {
        String __prev = this.locName;
        _persistence_set_locName(locName);
        if (!InstanceUtils.propertyValueEquals(__prev, locName)) {
            propertyChanged("locName", __prev, locName);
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

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected String _persistence_get_locName() {
        _persistence_checkFetched("locName");
        return this.locName;
    }

    protected void _persistence_set_locName(String locName) {
        _persistence_checkFetchedForSet("locName");
        _persistence_propertyChange("locName", this.locName, locName);
        this.locName = locName;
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


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "locName": return locName;
            case "proc": return proc;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "locName": locName = (String) value; return;
            case "proc": proc = (Proc) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
