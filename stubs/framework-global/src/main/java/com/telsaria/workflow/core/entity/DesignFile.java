/* Stand-in for the framework (workflow): a file compiled from a process design, written from the project's callers. */
package com.telsaria.workflow.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A file of a compiled design: its type ("jpdl", "forms", "messages", "notificationMatrix", ...), its name
 * (the language of a messages file, else empty) and its text or binary content.
 */
@Entity(name = "wf$DesignFile")
@Table(name = "WF_DESIGN_FILE")
public class DesignFile extends StandardEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DESIGN_ID")
    protected Design design;

    @Column(name = "TYPE", length = 50)
    protected String type;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Lob
    @Column(name = "CONTENT")
    protected String content;

    @Column(name = "BINARY_CONTENT")
    protected byte[] binaryContent;

    public Design getDesign() {
        return design;
    }

    public void setDesign(Design design) {
        this.design = design;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getBinaryContent() {
        return binaryContent;
    }

    public void setBinaryContent(byte[] binaryContent) {
        this.binaryContent = binaryContent;
    }
}
