/*
 * Persistent region record mapped to DF_BANK_REGION that banks refer to through their region link,
 * holding a name, code, okato and regId, each limited to 9 characters except name, plus an upload
 * flag. Accessors read and write fields directly without validation.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Display text is the name alone, unlike Bank, which appends its bik.
 */
@Entity(name = "df$BankRegion")
@Table(name = "DF_BANK_REGION")
@NamePattern("%s|name")
@EnableRestore
@TrackEditScreenHistory
public class BankRegion extends StandardEntity {
    private static final long serialVersionUID = -7533791733929957021L;

    @Column(name = "NAME", length = 200)
    protected String name;

    @Column(name = "CODE", length = 9)
    protected String code;

    @Column(name = "OKATO", length = 9)
    protected String okato;

    @SystemLevel
    @Column(name = "REG_ID", length = 9)
    protected String regId;

    /**
     * Defaults to false for new regions; it is a separate column from Bank's flag of the same
     * name, so the two are set independently.
     */
    @Column(name = "UPLOAD_FROM_CBR")
    protected Boolean uploadFromCbr = false;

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

    public Boolean getUploadFromCbr() {
        return uploadFromCbr;
    }

    public void setUploadFromCbr(Boolean uploadFromCbr) {
        this.uploadFromCbr = uploadFromCbr;
    }

    public String getOkato() {
        return okato;
    }

    public void setOkato(String okato) {
        this.okato = okato;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }
}
