/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sys$AppFolder")
@Table(name = "SYS_APP_FOLDER")
@PrimaryKeyJoinColumn(name = "FOLDER_ID", referencedColumnName = "ID")
@DiscriminatorValue("A")
public class AppFolder extends AbstractSearchFolder implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Lob
    @Column(name = "VISIBILITY_SCRIPT")
    protected String visibilityScript;

    @Lob
    @Column(name = "QUANTITY_SCRIPT")
    protected String quantityScript;

    public String getVisibilityScript() {
        return _persistence_get_visibilityScript();
    }

    public void setVisibilityScript(String visibilityScript) {
        String __prev = this.visibilityScript;
        _persistence_set_visibilityScript(visibilityScript);
        if (!InstanceUtils.propertyValueEquals(__prev, visibilityScript)) {
            propertyChanged("visibilityScript", __prev, visibilityScript);
        }
    }

    public String getQuantityScript() {
        return _persistence_get_quantityScript();
    }

    public void setQuantityScript(String quantityScript) {
        String __prev = this.quantityScript;
        _persistence_set_quantityScript(quantityScript);
        if (!InstanceUtils.propertyValueEquals(__prev, quantityScript)) {
            propertyChanged("quantityScript", __prev, quantityScript);
        }
    }

    protected String _persistence_get_visibilityScript() {
        _persistence_checkFetched("visibilityScript");
        return this.visibilityScript;
    }

    protected void _persistence_set_visibilityScript(String visibilityScript) {
        _persistence_checkFetchedForSet("visibilityScript");
        _persistence_propertyChange("visibilityScript", this.visibilityScript, visibilityScript);
        this.visibilityScript = visibilityScript;
    }

    protected String _persistence_get_quantityScript() {
        _persistence_checkFetched("quantityScript");
        return this.quantityScript;
    }

    protected void _persistence_set_quantityScript(String quantityScript) {
        _persistence_checkFetchedForSet("quantityScript");
        _persistence_propertyChange("quantityScript", this.quantityScript, quantityScript);
        this.quantityScript = quantityScript;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "visibilityScript": return visibilityScript;
            case "quantityScript": return quantityScript;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "visibilityScript": visibilityScript = (String) value; return;
            case "quantityScript": quantityScript = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The number of items the quantity script counted; filled in when the folders are loaded, not stored. */
    @Transient
    protected Integer quantity;

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
