/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** An editor screen a user opened: its caption, the link that opens it again and the edited entity. */
@Entity(name = "sec$ScreenHistory")
@Table(name = "SEC_SCREEN_HISTORY")
public class ScreenHistoryEntity extends BaseUuidEntity implements Creatable, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_USER_ID")
    protected User substitutedUser;

    @Column(name = "CAPTION", length = 255)
    protected String caption;

    @Lob
    @Column(name = "URL")
    protected String url;

    @Embedded
    @AttributeOverride(name = "entityId", column = @Column(name = "ENTITY_ID"))
    protected ReferenceToEntity entityRef;

    public Date getCreateTs() {
        return _persistence_get_createTs();
    }

    public void setCreateTs(Date createTs) {
        Date __prev = this.createTs;
        _persistence_set_createTs(createTs);
        if (!InstanceUtils.propertyValueEquals(__prev, createTs)) {
            propertyChanged("createTs", __prev, createTs);
        }
    }

    public String getCreatedBy() {
        return _persistence_get_createdBy();
    }

    public void setCreatedBy(String createdBy) {
        String __prev = this.createdBy;
        _persistence_set_createdBy(createdBy);
        if (!InstanceUtils.propertyValueEquals(__prev, createdBy)) {
            propertyChanged("createdBy", __prev, createdBy);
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

    public User getSubstitutedUser() {
        return _persistence_get_substitutedUser();
    }

    public void setSubstitutedUser(User substitutedUser) {
        User __prev = this.substitutedUser;
        _persistence_set_substitutedUser(substitutedUser);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutedUser)) {
            propertyChanged("substitutedUser", __prev, substitutedUser);
        }
    }

    public String getCaption() {
        return _persistence_get_caption();
    }

    public void setCaption(String caption) {
        String __prev = this.caption;
        _persistence_set_caption(caption);
        if (!InstanceUtils.propertyValueEquals(__prev, caption)) {
            propertyChanged("caption", __prev, caption);
        }
    }

    public String getUrl() {
        return _persistence_get_url();
    }

    public void setUrl(String url) {
        String __prev = this.url;
        _persistence_set_url(url);
        if (!InstanceUtils.propertyValueEquals(__prev, url)) {
            propertyChanged("url", __prev, url);
        }
    }

    public ReferenceToEntity getEntityRef() {
        return _persistence_get_entityRef();
    }

    public void setEntityRef(ReferenceToEntity entityRef) {
        ReferenceToEntity __prev = this.entityRef;
        _persistence_set_entityRef(entityRef);
        if (!InstanceUtils.propertyValueEquals(__prev, entityRef)) {
            propertyChanged("entityRef", __prev, entityRef);
        }
    }

    protected Date _persistence_get_createTs() {
        _persistence_checkFetched("createTs");
        return this.createTs;
    }

    protected void _persistence_set_createTs(Date createTs) {
        _persistence_checkFetchedForSet("createTs");
        _persistence_propertyChange("createTs", this.createTs, createTs);
        this.createTs = createTs;
    }

    protected String _persistence_get_createdBy() {
        _persistence_checkFetched("createdBy");
        return this.createdBy;
    }

    protected void _persistence_set_createdBy(String createdBy) {
        _persistence_checkFetchedForSet("createdBy");
        _persistence_propertyChange("createdBy", this.createdBy, createdBy);
        this.createdBy = createdBy;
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

    protected User _persistence_get_substitutedUser() {
        _persistence_checkFetched("substitutedUser");
        return this.substitutedUser;
    }

    protected void _persistence_set_substitutedUser(User substitutedUser) {
        _persistence_checkFetchedForSet("substitutedUser");
        _persistence_propertyChange("substitutedUser", this.substitutedUser, substitutedUser);
        this.substitutedUser = substitutedUser;
    }

    protected String _persistence_get_caption() {
        _persistence_checkFetched("caption");
        return this.caption;
    }

    protected void _persistence_set_caption(String caption) {
        _persistence_checkFetchedForSet("caption");
        _persistence_propertyChange("caption", this.caption, caption);
        this.caption = caption;
    }

    protected String _persistence_get_url() {
        _persistence_checkFetched("url");
        return this.url;
    }

    protected void _persistence_set_url(String url) {
        _persistence_checkFetchedForSet("url");
        _persistence_propertyChange("url", this.url, url);
        this.url = url;
    }

    protected ReferenceToEntity _persistence_get_entityRef() {
        _persistence_checkFetched("entityRef");
        return this.entityRef;
    }

    protected void _persistence_set_entityRef(ReferenceToEntity entityRef) {
        _persistence_checkFetchedForSet("entityRef");
        _persistence_propertyChange("entityRef", this.entityRef, entityRef);
        this.entityRef = entityRef;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "user": return user;
            case "substitutedUser": return substitutedUser;
            case "caption": return caption;
            case "url": return url;
            case "entityRef": return entityRef;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "user": user = (User) value; return;
            case "substitutedUser": substitutedUser = (User) value; return;
            case "caption": caption = (String) value; return;
            case "url": url = (String) value; return;
            case "entityRef": entityRef = (ReferenceToEntity) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
