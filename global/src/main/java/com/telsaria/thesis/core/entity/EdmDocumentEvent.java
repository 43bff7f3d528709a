/*
 * Persists one event record to the TS_EDM_DOCUMENT_EVENT table, holding its box, event, message
 * and entity identifiers as strings, the event date and the event type. The type column holds an
 * Integer id, and only its accessors convert it to and from the EdmDocumentEventType enum, so
 * callers see the enum while the database sees a number.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.thesis.core.enums.EdmDocumentEventType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity(name = "ts$EdmDocumentEvent")
@Table(name = "TS_EDM_DOCUMENT_EVENT")
public class EdmDocumentEvent extends StandardEntity {

    @Column(name = "BOX_ID")
    protected String boxId;

    @Column(name = "EDM_EVENT_ID")
    @SystemLevel
    protected String edmEventId;

    @Column(name = "EVENT_DATE")
    protected Date eventDate;

    @Column(name = "EDM_MESSAGE_ID")
    @SystemLevel
    protected String edmMessageId;

    @Column(name = "EDM_ENTITY_ID")
    @SystemLevel
    protected String edmEntityId;

    /**
     * Holds the enum's id rather than the enum itself; set and read it through the typed accessors
     * so the conversion stays in one place.
     */
    @Column(name = "EDM_DOCUMENT_EVENT_TYPE")
    protected Integer edmDocumentEventType;

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getEdmMessageId() {
        return edmMessageId;
    }

    public void setEdmMessageId(String edmMessageId) {
        this.edmMessageId = edmMessageId;
    }

    public String getEdmEntityId() {
        return edmEntityId;
    }

    public void setEdmEntityId(String edmEntityId) {
        this.edmEntityId = edmEntityId;
    }

    /**
     * A null type stores null; otherwise the constant's getId() value is what reaches the column.
     */
    public void setEdmDocumentEventType(EdmDocumentEventType edmDocumentEventType) {
        this.edmDocumentEventType = edmDocumentEventType == null ? null : edmDocumentEventType.getId();
    }

    /**
     * Maps the stored number back through fromId and returns null when no id is stored.
     */
    public EdmDocumentEventType getEdmDocumentEventType() {
        return edmDocumentEventType == null ? null : EdmDocumentEventType.fromId(edmDocumentEventType);
    }

    public String getEdmEventId() {
        return edmEventId;
    }

    public void setEdmEventId(String edmEventId) {
        this.edmEventId = edmEventId;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }
}
