/*
 * Maps a currency as a persistent entity holding a name, a short code and a digital code. Each is
 * a plain column with a getter and a setter, and none of them checks what it is given.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity(name = "df$Currency")
@Table(name = "DF_CURRENCY")
@NamePattern("%s|code")
@Listeners("thesis_CurrencyEntityListener")
@TrackEditScreenHistory
@EnableRestore
public class Currency extends StandardEntity {

    private static final long serialVersionUID = -1382332512837217296L;

    @Column(name = "NAME", length = 100)
    protected String name;

    @Column(name = "CODE", length = 10)
    protected String code;

    /**
     * The column allows at most 3 characters, but the setter does no length check.
     */
    @Column(name = "DIGITAL_CODE", length = 3)
    protected String digitalCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDigitalCode() {
        return digitalCode;
    }

    /**
     * Stores the argument as given, so passing null clears the digital code.
     */
    public void setDigitalCode(String digitalCoge) {
        this.digitalCode = digitalCoge;
    }
}
