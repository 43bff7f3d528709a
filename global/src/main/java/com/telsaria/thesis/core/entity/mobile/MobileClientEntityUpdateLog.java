/*
 * Persistent log row recording that one entity, identified by its entity name and UUID, was
 * updated at a given time stamp. It holds no logic beyond getters and setters for those three
 * columns.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Table(name = "TS_MOB_CLIENT_ENTITY_UPD_LOG")
@Entity(name = "ts$MobileClientEntityUpdateLog")
public class MobileClientEntityUpdateLog extends BaseCreatableUuidEntity {

    static final long serialVersionUID = -4972851555151298254L;

    @Column(name = "ENTITY_NAME")
    protected String entityName;

    @Column(name = "ENTITY_ID")
    protected UUID entityId;

    /**
     * The setter stores the caller's Date object itself, so later changes to that object show up
     * here.
     */
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }

    public Date getUpdateTs() {
        return updateTs;
    }

    public void setUpdateTs(Date updateTs) {
        this.updateTs = updateTs;
    }

}
