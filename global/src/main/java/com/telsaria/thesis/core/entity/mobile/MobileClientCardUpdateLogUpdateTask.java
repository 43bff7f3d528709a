/*
 * Persistent record naming a card entity type, a property path leading to it from a reference
 * type, and the id of one reference entity instance, each held in its own column of the mapped
 * table. Beyond the inherited base fields, it carries only getters, setters and a toString.
 */
package com.telsaria.thesis.core.entity.mobile;

import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * JPQL queries refer to this class by the entity name given here, not by its class name.
 */
@Table(name = "TS_MOB_CL_CARD_LOG_UPD_TASK")
@Entity(name = "ts$MobileClientCardUpdateLogUpdateTask")
public class MobileClientCardUpdateLogUpdateTask extends BaseCreatableUuidEntity {

    /**
     * Fixed so serialized instances stay readable after the class changes.
     */
    static final long serialVersionUID = 6962642248428026192L;

    @Column(name = "CARD_ENTITY_NAME")
    protected String cardEntityName;

    @Column(name = "REFERENCE_ENTITY_PROPERTY_PATH")
    protected String referenceEntityPropertyPath; //property-path to entity of card type from reference type

    @Column(name = "REFERENCE_ENTITY_ID")
    protected UUID referenceEntityId;          //id of reference entity instance

    public String getCardEntityName() {
        return cardEntityName;
    }

    public void setCardEntityName(String cardEntityName) {
        this.cardEntityName = cardEntityName;
    }

    public String getReferenceEntityPropertyPath() {
        return referenceEntityPropertyPath;
    }

    public void setReferenceEntityPropertyPath(String referenceEntityPropertyPath) {
        this.referenceEntityPropertyPath = referenceEntityPropertyPath;
    }

    public UUID getReferenceEntityId() {
        return referenceEntityId;
    }

    public void setReferenceEntityId(UUID referenceEntityId) {
        this.referenceEntityId = referenceEntityId;
    }

    @Override
    public String toString() {
        // Strings are quoted, the UUID is not, and null fields print as null.
        return "MobileClientCardUpdateLogUpdateTask{" +
                "cardEntityName='" + cardEntityName + '\'' +
                ", referenceEntityPropertyPath='" + referenceEntityPropertyPath + '\'' +
                ", referenceEntityUd=" + referenceEntityId +
                '}';
    }

}
