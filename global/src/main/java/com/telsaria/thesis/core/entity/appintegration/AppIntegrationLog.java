/*
 * Persisted log row that records a change. It holds the change type as its string id, the entity
 * name and UUID the change concerns, a change-set id, an integration state stored as an Integer
 * id, and the timestamp of that state. The public accessors convert between stored ids and the
 * ChangeType and IntegrationState enums through fromId and getId, so the columns hold plain ids
 * while callers work with enum values. Two read-only meta properties build display text through
 * application beans: a localized state caption with the integration app name, and the entity
 * caption taken from metadata.
 */
package com.telsaria.thesis.core.entity.appintegration;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.thesis.core.config.AppIntegrationConfig;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.time.DateFormatUtils;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Table(name = "DF_APP_INTEGRATION_LOG")
@Entity(name = "df$AppIntegrationLog")
public class AppIntegrationLog extends StandardEntity implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking, CubaEnhanced {
    static final long serialVersionUID = 6141375561635753447L;

    /**
     * Holds ChangeType ids; the longest, "INSERT", "UPDATE" and "DELETE", is six characters,
     * within the width of 10.
     */
    @Column(name = "CHANGE_TYPE", length = 10)
    protected String changeType;
    @Column(name = "ENTITY_NAME", length = 100)
    protected String entityName;
    @Column(name = "ENTITY_ID")
    protected UUID entityId;
    @Column(name = "CHANGES_SET_ID")
    protected String changesSetId;
    /**
     * Stores IntegrationState ids. getIntegrationState and setIntegrationState convert them to and
     * from the enum.
     */
    @Column(name = "INTEGRATION_STATE")
    protected Integer integrationState;

    /**
     * Mapped as a full timestamp, but getIntegrationStateLoc prints only its day part.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "INTEGRATION_STATE_DATE")
    protected Date integrationStateDate;

    public ChangeType getChangeType() {
        // A stored id that matches none of INSERT, UPDATE or DELETE, including null, comes back as
        // null.
        return ChangeType.fromId(_persistence_get_changeType());
    }

    public void setChangeType(ChangeType changeType) {
        ChangeType __prev = getChangeType();
        // null clears the column; otherwise only the id string is stored, so UPDATE becomes
        // "UPDATE".
        _persistence_set_changeType(changeType == null ? null : changeType.getId());
        ChangeType __new = getChangeType();
        // Values are compared after conversion, so the event reports enum values and not stored
        // strings.
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("changeType", __prev, __new);
        }
    }

    public String getEntityName() {
        return _persistence_get_entityName();
    }

    public void setEntityName(String entityName) {
        String __prev = getEntityName();
        _persistence_set_entityName(entityName);
        String __new = getEntityName();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityName", __prev, __new);
        }
    }

    public UUID getEntityId() {
        return _persistence_get_entityId();
    }

    public void setEntityId(UUID entityId) {
        UUID __prev = getEntityId();
        _persistence_set_entityId(entityId);
        UUID __new = getEntityId();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("entityId", __prev, __new);
        }
    }

    public String getChangesSetId() {
        return _persistence_get_changesSetId();
    }

    public void setChangesSetId(String changesSetId) {
        String __prev = getChangesSetId();
        _persistence_set_changesSetId(changesSetId);
        String __new = getChangesSetId();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("changesSetId", __prev, __new);
        }
    }

    public IntegrationState getIntegrationState() {
        // The stored Integer, which may be null, is handed to IntegrationState.fromId as it is.
        return IntegrationState.fromId(_persistence_get_integrationState());
    }

    public void setIntegrationState(IntegrationState integrationState) {
        IntegrationState __prev = getIntegrationState();
        // A null state stores a null id; otherwise the enum's Integer id is stored.
        _persistence_set_integrationState(integrationState == null ? null : integrationState.getId());
        IntegrationState __new = getIntegrationState();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("integrationState", __prev, __new);
        }
    }

    public void setIntegrationStateDate(Date integrationStateDate) {
        // The date is a mutable object, but equal instants count as no change through
        // propertyValueEquals.
        Date __prev = getIntegrationStateDate();
        _persistence_set_integrationStateDate(integrationStateDate);
        Date __new = getIntegrationStateDate();
        if (!InstanceUtils.propertyValueEquals(__prev, __new)) {
            propertyChanged("integrationStateDate", __prev, __new);
        }
    }

    public Date getIntegrationStateDate() {
        return _persistence_get_integrationStateDate();
    }

    @MetaProperty
    public String getIntegrationStateLoc() {
        // Each call resolves both beans afresh, so this property depends on the application bean
        // context at read time.
        Messages messages = AppBeans.get(Messages.class);
        Configuration config = AppBeans.get(Configuration.class);

        // Builds the caption as the localized message for the state, a space, then the integration
        // app name from AppIntegrationConfig.
        String integrationState = messages.getMessage(IntegrationState.fromId(_persistence_get_integrationState()))
                + " " + config.getConfig(AppIntegrationConfig.class).getIntegrationAppName();

        // The comparison starts from the IMPORTED id, so a null stored state is false here rather
        // than a NullPointerException. The date is added only for IMPORTED with a non-null date.
        if (IntegrationState.IMPORTED.getId().equals(_persistence_get_integrationState())
                && _persistence_get_integrationStateDate() != null) {
            // The date is formatted with zero padding in the default time zone. The 5th of the 3rd
            // month comes out as "05.03." followed by the four-digit year.
            integrationState += " " + DateFormatUtils.format(_persistence_get_integrationStateDate(), "dd.MM.yyyy");
        }

        return integrationState;
    }

    @MetaProperty
    public String getEntityNameLoc() {
        MessageTools tools = AppBeans.get(MessageTools.class);
        Metadata metadata = AppBeans.get(Metadata.class);
        // The stored entityName is used as a metadata class name, and that class supplies the
        // caption. The result therefore depends on the name matching a class known to the metadata
        // session.
        return tools.getEntityCaption(metadata.getSession().getClass(_persistence_get_entityName()));
    }

    // Persistence weaving support

    @Override
    public Object _persistence_post_clone() {
        // Clears the listener, fetch group, session and primary key so the copy carries none of
        // the source's tracking state.
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_new(PersistenceObject object) {
        // Factory hook that returns a fresh empty instance; the argument is ignored.
        return new AppIntegrationLog();
    }

    @Override
    public Object _persistence_get(String attribute) {
        // Returns stored forms, not enums: changeType as a String and integrationState as an
        // Integer.
        if (attribute == "integrationState") {
            return integrationState;
        }
        if (attribute == "integrationStateDate") {
            return integrationStateDate;
        }
        if (attribute == "changeType") {
            return changeType;
        }
        if (attribute == "entityId") {
            return entityId;
        }
        if (attribute == "entityName") {
            return entityName;
        }
        if (attribute == "changesSetId") {
            return changesSetId;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Expects stored forms too. Passing a ChangeType object for "changeType" throws
        // ClassCastException. There is no fetch check or change event.
        if (attribute == "integrationState") {
            integrationState = (Integer) value;
            return;
        }
        if (attribute == "integrationStateDate") {
            integrationStateDate = (Date) value;
            return;
        }
        if (attribute == "changeType") {
            changeType = (String) value;
            return;
        }
        if (attribute == "entityId") {
            entityId = (UUID) value;
            return;
        }
        if (attribute == "entityName") {
            entityName = (String) value;
            return;
        }
        if (attribute == "changesSetId") {
            changesSetId = (String) value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    protected Integer _persistence_get_integrationState() {
        _persistence_checkFetched("integrationState");
        return integrationState;
    }

    protected void _persistence_set_integrationState(Integer integrationState) {
        _persistence_checkFetchedForSet("integrationState");
        // The old value is read from the field before it is replaced, so the event carries both
        // values.
        _persistence_propertyChange("integrationState", this.integrationState, integrationState);
        this.integrationState = integrationState;
    }

    protected Date _persistence_get_integrationStateDate() {
        _persistence_checkFetched("integrationStateDate");
        return integrationStateDate;
    }

    protected void _persistence_set_integrationStateDate(Date integrationStateDate) {
        _persistence_checkFetchedForSet("integrationStateDate");
        // The date reference is stored as given, not copied.
        _persistence_propertyChange("integrationStateDate", this.integrationStateDate, integrationStateDate);
        this.integrationStateDate = integrationStateDate;
    }

    protected String _persistence_get_changeType() {
        _persistence_checkFetched("changeType");
        return changeType;
    }

    protected void _persistence_set_changeType(String changeType) {
        _persistence_checkFetchedForSet("changeType");
        // Receives the string id, since setChangeType has already converted the enum.
        _persistence_propertyChange("changeType", this.changeType, changeType);
        this.changeType = changeType;
    }

    protected UUID _persistence_get_entityId() {
        _persistence_checkFetched("entityId");
        return entityId;
    }

    protected void _persistence_set_entityId(UUID entityId) {
        _persistence_checkFetchedForSet("entityId");
        _persistence_propertyChange("entityId", this.entityId, entityId);
        this.entityId = entityId;
    }

    protected String _persistence_get_entityName() {
        _persistence_checkFetched("entityName");
        return entityName;
    }

    protected void _persistence_set_entityName(String entityName) {
        _persistence_checkFetchedForSet("entityName");
        _persistence_propertyChange("entityName", this.entityName, entityName);
        this.entityName = entityName;
    }

    protected String _persistence_get_changesSetId() {
        _persistence_checkFetched("changesSetId");
        return changesSetId;
    }

    protected void _persistence_set_changesSetId(String changesSetId) {
        _persistence_checkFetchedForSet("changesSetId");
        _persistence_propertyChange("changesSetId", this.changesSetId, changesSetId);
        this.changesSetId = changesSetId;
    }
}
