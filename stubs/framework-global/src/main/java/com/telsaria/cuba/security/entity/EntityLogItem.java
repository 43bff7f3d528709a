/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$EntityLog")
@Table(name = "SEC_ENTITY_LOG")
public class EntityLogItem extends BaseUuidEntity implements Creatable, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    /** What happened to the logged entity. */
    public enum Type {
        CREATE("C"), MODIFY("M"), DELETE("D"), RESTORE("R");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public static Type fromId(String id) {
            for (Type type : values()) {
                if (type.id.equals(id))
                    return type;
            }
            return null;
        }
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY", length = 50)
    protected String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "EVENT_TS")
    protected Date eventTs;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    @Column(name = "TYPE", length = 1)
    protected String type;

    @Column(name = "ENTITY", length = 100)
    protected String entity;

    @Embedded
    @AttributeOverride(name = "entityId", column = @Column(name = "ENTITY_ID"))
    protected ReferenceToEntity entityRef;

    @Lob
    @Column(name = "CHANGES")
    protected String changes;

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

    public Date getEventTs() {
        return _persistence_get_eventTs();
    }

    public void setEventTs(Date eventTs) {
        Date __prev = this.eventTs;
        _persistence_set_eventTs(eventTs);
        if (!InstanceUtils.propertyValueEquals(__prev, eventTs)) {
            propertyChanged("eventTs", __prev, eventTs);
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

    public Type getType() {
        return Type.fromId(_persistence_get_type());
    }

    public void setType(Type typeValue) {
        String type = typeValue == null ? null : typeValue.getId();
        String __prev = this.type;
        _persistence_set_type(type);
        if (!InstanceUtils.propertyValueEquals(__prev, type)) {
            propertyChanged("type", __prev, type);
        }
    }

    public String getEntity() {
        return _persistence_get_entity();
    }

    public void setEntity(String entity) {
        String __prev = this.entity;
        _persistence_set_entity(entity);
        if (!InstanceUtils.propertyValueEquals(__prev, entity)) {
            propertyChanged("entity", __prev, entity);
        }
    }

    /** The logged entity, by its id. */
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

    /** The id of a logged entity whose id the database generates (null for UUID ids). */
    @Transient
    protected Object dbGeneratedIdEntity;

    /** The changed attributes, read from {@link #getChanges()} where not set. */
    @Transient
    protected Set<EntityLogAttr> attributes;

    public Object getDbGeneratedIdEntity() {
        return dbGeneratedIdEntity;
    }

    public void setDbGeneratedIdEntity(Object dbGeneratedIdEntity) {
        this.dbGeneratedIdEntity = dbGeneratedIdEntity;
    }

    /** The id of the logged entity. */
    public Object getObjectEntityId() {
        return dbGeneratedIdEntity != null ? dbGeneratedIdEntity
                : getEntityRef() == null ? null : getEntityRef().getEntityId();
    }

    /**
     * The changed attributes. The changes text holds them as properties: {@code name=value},
     * {@code name-id=id of a referenced entity}, {@code name-mp=messages pack of an enum}.
     */
    public Set<EntityLogAttr> getAttributes() {
        // This stub fills the set on the first call by parsing the changes text, then keeps it, so
        // a later setChanges leaves the set as it was. In the framework the getter only returns
        // the field: the core tier fills it from the changes when the item is detached. An item
        // that never went through that step has no attributes there, while this stub parses them
        // anyway.
        if (attributes == null) {
            attributes = new LinkedHashSet<>();
            String changes = getChanges();
            if (changes != null) {
                Properties properties = new Properties();
                try {
                    properties.load(new java.io.StringReader(changes));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                for (String name : new TreeSet<>(properties.stringPropertyNames())) {
                    if (name.endsWith("-id") || name.endsWith("-mp"))
                        continue;
                    EntityLogAttr attr = new EntityLogAttr();
                    attr.setLogItem(this);
                    attr.setName(name);
                    attr.setValue(properties.getProperty(name));
                    attr.setValueId(properties.getProperty(name + "-id"));
                    attr.setMessagesPack(properties.getProperty(name + "-mp"));
                    attributes.add(attr);
                }
            }
        }
        return attributes;
    }

    public void setAttributes(Set<EntityLogAttr> attributes) {
        this.attributes = attributes;
    }

    public String getChanges() {
        return _persistence_get_changes();
    }

    public void setChanges(String changes) {
        String __prev = this.changes;
        _persistence_set_changes(changes);
        if (!InstanceUtils.propertyValueEquals(__prev, changes)) {
            propertyChanged("changes", __prev, changes);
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

    protected Date _persistence_get_eventTs() {
        _persistence_checkFetched("eventTs");
        return this.eventTs;
    }

    protected void _persistence_set_eventTs(Date eventTs) {
        _persistence_checkFetchedForSet("eventTs");
        _persistence_propertyChange("eventTs", this.eventTs, eventTs);
        this.eventTs = eventTs;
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

    protected String _persistence_get_type() {
        _persistence_checkFetched("type");
        return this.type;
    }

    protected void _persistence_set_type(String type) {
        _persistence_checkFetchedForSet("type");
        _persistence_propertyChange("type", this.type, type);
        this.type = type;
    }

    protected String _persistence_get_entity() {
        _persistence_checkFetched("entity");
        return this.entity;
    }

    protected void _persistence_set_entity(String entity) {
        _persistence_checkFetchedForSet("entity");
        _persistence_propertyChange("entity", this.entity, entity);
        this.entity = entity;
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

    protected String _persistence_get_changes() {
        _persistence_checkFetched("changes");
        return this.changes;
    }

    protected void _persistence_set_changes(String changes) {
        _persistence_checkFetchedForSet("changes");
        _persistence_propertyChange("changes", this.changes, changes);
        this.changes = changes;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "eventTs": return eventTs;
            case "user": return user;
            case "type": return type;
            case "entity": return entity;
            case "entityRef": return entityRef;
            case "changes": return changes;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "eventTs": eventTs = (Date) value; return;
            case "user": user = (User) value; return;
            case "type": type = (String) value; return;
            case "entity": entity = (String) value; return;
            case "entityRef": entityRef = (ReferenceToEntity) value; return;
            case "changes": changes = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}
