/*
 * Persists a text log tied to a card. Lines are gathered in memory by log and copied into the
 * stored LOG value only when flush is called, truncated to at most 10000 characters.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.thesis.core.entity.BaseCreatableUuidEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

@Table(name = "AM_APPOINTMENT_LOG")
@Entity(name = "am$AppointmentLog")
public class AppointmentLog extends BaseCreatableUuidEntity {

    private static final long serialVersionUID = 4617801434196011433L;

    @Lob
    @Column(name = "LOG")
    protected String value;

    @Column(name = "CARD_ID")
    protected UUID cardId;

    /**
     * Not persisted, so lines logged but never flushed are lost on save, and a freshly loaded
     * entity starts with an empty builder.
     */
    @Transient
    protected StringBuilder stringBuilder = new StringBuilder();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UUID getCardId() {
        return cardId;
    }

    public void setCardId(UUID cardId) {
        this.cardId = cardId;
    }

    public void log(String line) {
        stringBuilder.append(line).append("\n");
    }

    public void flush() {
        // abbreviate keeps the result within 10000 characters, ending in an ellipsis when longer;
        // each flush rebuilds value from everything logged so far and overwrites the earlier
        // value.
        value = StringUtils.abbreviate(stringBuilder.toString(), 10000);
    }
}
