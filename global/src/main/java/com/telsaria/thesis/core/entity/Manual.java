/*
 * Persists an uploaded manual as a name, a stored file referenced by descriptor, the upload time
 * and the uploading user. The name serves as the manual's display text.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.security.entity.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user manual the administrator uploaded; users download it from their settings window.
 */
@Entity(name = "ts$Manual")
@Table(name = "TS_MANUAL")
@NamePattern("%s|name")
public class Manual extends StandardEntity {

    private static final long serialVersionUID = -1906587130622713702L;

    @Column(name = "NAME", length = 255)
    protected String name;

    /**
     * The manual's content lives in the file behind this descriptor, fetched lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_ID")
    protected FileDescriptor file;

    /**
     * Stored with the time of day (TIMESTAMP), not as a bare date. Nothing here sets it, so
     * whoever creates the record fills it in.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_DATE")
    protected Date createDate;

    /**
     * The uploading user, fetched lazily and likewise set by the code that creates the manual.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CREATOR_ID")
    protected User creator;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FileDescriptor getFile() {
        return file;
    }

    public void setFile(FileDescriptor file) {
        this.file = file;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Takes the given Date as is, with no default applied.
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }
}
