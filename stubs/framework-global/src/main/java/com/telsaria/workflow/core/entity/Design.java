/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$Design")
@Table(name = "WF_DESIGN")
@NamePattern("%s|name")
public class Design extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Lob
    @Column(name = "SRC")
    protected String src;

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

    public String getSrc() {
        return _persistence_get_src();
    }

    public void setSrc(String src) {
        String __prev = this.src;
        _persistence_set_src(src);
        if (!InstanceUtils.propertyValueEquals(__prev, src)) {
            propertyChanged("src", __prev, src);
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

    protected String _persistence_get_src() {
        _persistence_checkFetched("src");
        return this.src;
    }

    protected void _persistence_set_src(String src) {
        _persistence_checkFetchedForSet("src");
        _persistence_propertyChange("src", this.src, src);
        this.src = src;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "src": return src;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "src": src = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    @OneToMany(mappedBy = "design")
    @Composition
    protected Set<DesignScript> scripts;

    public Set<DesignScript> getScripts() {
        _persistence_checkFetched("scripts");
        return scripts;
    }

    public void setScripts(Set<DesignScript> scripts) {
        Set<DesignScript> __prev = this.scripts;
        _persistence_checkFetchedForSet("scripts");
        _persistence_propertyChange("scripts", __prev, scripts);
        this.scripts = scripts;
    }

    /** The notification matrix (an XLS workbook) uploaded for the design. */
    @Column(name = "NOTIFICATION_MATRIX")
    protected byte[] notificationMatrix;

    @Column(name = "NOTIFICATION_MATRIX_UPLOADED")
    protected Boolean notificationMatrixUploaded;

    /** When the design was last compiled; null when it must be compiled again. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "COMPILE_TS")
    protected Date compileTs;

    public byte[] getNotificationMatrix() {
        return notificationMatrix;
    }

    public void setNotificationMatrix(byte[] notificationMatrix) {
        this.notificationMatrix = notificationMatrix;
    }

    public Boolean getNotificationMatrixUploaded() {
        return notificationMatrixUploaded;
    }

    public void setNotificationMatrixUploaded(Boolean notificationMatrixUploaded) {
        this.notificationMatrixUploaded = notificationMatrixUploaded;
    }

    public Date getCompileTs() {
        return compileTs;
    }

    public void setCompileTs(Date compileTs) {
        this.compileTs = compileTs;
    }
}
