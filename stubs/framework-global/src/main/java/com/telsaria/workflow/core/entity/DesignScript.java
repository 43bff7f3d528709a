/* Stand-in for the framework (workflow entities), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A Groovy script of a process design: its name and text (or the path of a .groovy resource). */
@Entity(name = "wf$DesignScript")
@Table(name = "WF_DESIGN_SCRIPT")
public class DesignScript extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DESIGN_ID")
    protected Design design;

    @Column(name = "NAME")
    protected String name;

    @Lob
    @Column(name = "CONTENT")
    protected String content;

    public Design getDesign() {
        return _persistence_get_design();
    }

    public void setDesign(Design design) {
        Design __prev = this.design;
        _persistence_set_design(design);
        if (!InstanceUtils.propertyValueEquals(__prev, design)) {
            propertyChanged("design", __prev, design);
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

    public String getContent() {
        return _persistence_get_content();
    }

    public void setContent(String content) {
        String __prev = this.content;
        _persistence_set_content(content);
        if (!InstanceUtils.propertyValueEquals(__prev, content)) {
            propertyChanged("content", __prev, content);
        }
    }

    protected Design _persistence_get_design() {
        _persistence_checkFetched("design");
        return this.design;
    }

    protected void _persistence_set_design(Design design) {
        _persistence_checkFetchedForSet("design");
        _persistence_propertyChange("design", this.design, design);
        this.design = design;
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

    protected String _persistence_get_content() {
        _persistence_checkFetched("content");
        return this.content;
    }

    protected void _persistence_set_content(String content) {
        _persistence_checkFetchedForSet("content");
        _persistence_propertyChange("content", this.content, content);
        this.content = content;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "design": return design;
            case "name": return name;
            case "content": return content;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "design": design = (Design) value; return;
            case "name": name = (String) value; return;
            case "content": content = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
