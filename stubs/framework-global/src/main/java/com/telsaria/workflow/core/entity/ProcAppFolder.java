/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$ProcAppFolder")
@Table(name = "WF_PROC_APP_FOLDER")
@PrimaryKeyJoinColumn(name = "FOLDER_ID", referencedColumnName = "ID")
@DiscriminatorValue("P")
public class ProcAppFolder extends AppFolder implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Lob
    @Column(name = "PROC_APP_FOLDER_XML")
    protected String procAppFolderXml;

    public String getProcAppFolderXml() {
        return _persistence_get_procAppFolderXml();
    }

    public void setProcAppFolderXml(String procAppFolderXml) {
        String __prev = this.procAppFolderXml;
        _persistence_set_procAppFolderXml(procAppFolderXml);
        if (!InstanceUtils.propertyValueEquals(__prev, procAppFolderXml)) {
            propertyChanged("procAppFolderXml", __prev, procAppFolderXml);
        }
    }

    protected String _persistence_get_procAppFolderXml() {
        _persistence_checkFetched("procAppFolderXml");
        return this.procAppFolderXml;
    }

    protected void _persistence_set_procAppFolderXml(String procAppFolderXml) {
        _persistence_checkFetchedForSet("procAppFolderXml");
        _persistence_propertyChange("procAppFolderXml", this.procAppFolderXml, procAppFolderXml);
        this.procAppFolderXml = procAppFolderXml;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "procAppFolderXml": return procAppFolderXml;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "procAppFolderXml": procAppFolderXml = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
