/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$SearchFolder")
@Table(name = "SEC_SEARCH_FOLDER")
@PrimaryKeyJoinColumn(name = "FOLDER_ID", referencedColumnName = "ID")
@DiscriminatorValue("S")
public class SearchFolder extends AbstractSearchFolder implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * This stub types presentation as a Group joined on GROUP_ID, unlike the framework's
     * SearchFolder, where it is a Presentation joined on PRESENTATION_ID.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    protected Group presentation;

    @Column(name = "IS_SET")
    protected Boolean isSet;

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

    public Group getPresentation() {
        return _persistence_get_presentation();
    }

    public void setPresentation(Group presentation) {
        Group __prev = this.presentation;
        _persistence_set_presentation(presentation);
        if (!InstanceUtils.propertyValueEquals(__prev, presentation)) {
            propertyChanged("presentation", __prev, presentation);
        }
    }

    public Boolean getIsSet() {
        return _persistence_get_isSet();
    }

    public void setIsSet(Boolean isSet) {
        Boolean __prev = this.isSet;
        _persistence_set_isSet(isSet);
        if (!InstanceUtils.propertyValueEquals(__prev, isSet)) {
            propertyChanged("isSet", __prev, isSet);
        }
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

    protected Group _persistence_get_presentation() {
        _persistence_checkFetched("presentation");
        return this.presentation;
    }

    protected void _persistence_set_presentation(Group presentation) {
        _persistence_checkFetchedForSet("presentation");
        _persistence_propertyChange("presentation", this.presentation, presentation);
        this.presentation = presentation;
    }

    protected Boolean _persistence_get_isSet() {
        _persistence_checkFetched("isSet");
        return this.isSet;
    }

    protected void _persistence_set_isSet(Boolean isSet) {
        _persistence_checkFetchedForSet("isSet");
        _persistence_propertyChange("isSet", this.isSet, isSet);
        this.isSet = isSet;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "user": return user;
            case "presentation": return presentation;
            case "isSet": return isSet;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "user": user = (User) value; return;
            case "presentation": presentation = (Group) value; return;
            case "isSet": isSet = (Boolean) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** Name of the entity the folder's filter searches. */
    @Column(name = "ENTITY_TYPE", length = 50)
    protected String entityType;

    /**
     * In the framework entityType is a persistent attribute handled like the others; in this stub
     * its getter and setter skip the fetch checks, and the name-based _persistence_get and
     * _persistence_set above do not list it.
     */
    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        String __prev = this.entityType;
        this.entityType = entityType;
        if (!InstanceUtils.propertyValueEquals(__prev, entityType)) {
            propertyChanged("entityType", __prev, entityType);
        }
    }
}
