/*
 * Records one revision of a file edited through external document editing. Each row points to the
 * stored file descriptor and flags whether it is the initial revision.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity(name = "ts$ExternalDocEditingFileRevision")
@Table(name = "TS_EDE_FILE_REVISION")
public class ExternalDocEditingFileRevision extends StandardEntity {

    static final long serialVersionUID = 7005768695863995838L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_ID")
    protected FileDescriptor file;

    /**
     * New instances start as initial, so any later revision must be set to false explicitly. Being
     * a Boolean, it can also be set to null through the setter.
     */
    @Column(name = "IS_INITIAL")
    protected Boolean initial = Boolean.TRUE;

    public FileDescriptor getFile() {
        return file;
    }

    public void setFile(FileDescriptor file) {
        this.file = file;
    }

    public Boolean getInitial() {
        return initial;
    }

    public void setInitial(Boolean initial) {
        this.initial = initial;
    }
}
