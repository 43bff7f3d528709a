/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A saved presentation (column layout) of a table or filter: the component's id, a name, its settings XML, its user. */
@Entity(name = "sec$Presentation")
@Table(name = "SEC_PRESENTATION")
public class Presentation extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "COMPONENT")
    protected String componentId;

    @Column(name = "NAME")
    protected String name;

    @Lob
    @Column(name = "XML")
    protected String xml;

    /**
     * The framework's Presentation also has an autoSave flag with its getter and setter, which
     * this stub lacks.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    public String getComponentId() {
        return _persistence_get_componentId();
    }

    public void setComponentId(String componentId) {
        String __prev = this.componentId;
        _persistence_set_componentId(componentId);
        if (!InstanceUtils.propertyValueEquals(__prev, componentId)) {
            propertyChanged("componentId", __prev, componentId);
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

    public String getXml() {
        return _persistence_get_xml();
    }

    public void setXml(String xml) {
        String __prev = this.xml;
        _persistence_set_xml(xml);
        if (!InstanceUtils.propertyValueEquals(__prev, xml)) {
            propertyChanged("xml", __prev, xml);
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

    protected String _persistence_get_componentId() {
        _persistence_checkFetched("componentId");
        return this.componentId;
    }

    protected void _persistence_set_componentId(String componentId) {
        _persistence_checkFetchedForSet("componentId");
        _persistence_propertyChange("componentId", this.componentId, componentId);
        this.componentId = componentId;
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

    protected String _persistence_get_xml() {
        _persistence_checkFetched("xml");
        return this.xml;
    }

    protected void _persistence_set_xml(String xml) {
        _persistence_checkFetchedForSet("xml");
        _persistence_propertyChange("xml", this.xml, xml);
        this.xml = xml;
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

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "componentId": return componentId;
            case "name": return name;
            case "xml": return xml;
            case "user": return user;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "componentId": componentId = (String) value; return;
            case "name": name = (String) value; return;
            case "xml": xml = (String) value; return;
            case "user": user = (User) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
