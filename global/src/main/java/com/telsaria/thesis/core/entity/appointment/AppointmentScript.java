/*
 * Stores a named script body as a persistent entity with plain accessors.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * The display name of a script is its name property.
 */
@NamePattern("%s|name")
@Entity(name = "am$AppointmentScript")
@Table(name = "AM_APPOINTMENT_SCRIPT")
public class AppointmentScript extends StandardEntity {

    private static final long serialVersionUID = 3117412255356708888L;

    @Column(name = "SCRIPT_NAME")
    protected String name;

    /**
     * The length setting of 100000 bounds the size of the stored script text.
     */
    @Column(name = "SCRIPT_TEXT", length = 100000)
    protected String script;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
