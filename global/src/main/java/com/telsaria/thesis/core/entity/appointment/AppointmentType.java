/*
 * Defines an appointment type bound to an entity name, with an ordered list of conditions and an
 * optional process role. getLocalEntityName resolves the entity name through metadata into a
 * display caption. getProc derives the process lazily from the role and caches it in a transient
 * field that is never stored.
 */
package com.telsaria.thesis.core.entity.appointment;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

@NamePattern("%s|name")
@Entity(name = "am$AppointmentType")
@Table(name = "AM_APPOINTMENT_TYPE")
public class AppointmentType extends StandardEntity {

    private static final long serialVersionUID = -7692533894598955279L;

    @Column(name = "NAME")
    protected String name;

    @Column(name = "ENTITY_NAME")
    protected String entityName;

    @Column(name = "COMMENT_", length = 500)
    protected String comment;

    /**
     * The conditions belong to this type as a composition, are loaded lazily and are sorted by
     * their order attribute.
     */
    @OneToMany(mappedBy = "appointmentType", fetch = FetchType.LAZY)
    @Composition
    @OrderBy(value = "order")
    protected List<Condition> conditions;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PROC_ROLE_ID")
    protected ProcRole procRole;

    /**
     * This is not a database column; it is exposed as a meta property and filled from procRole on
     * first read.
     */
    @MetaProperty
    @Transient
    protected Proc proc;

    /**
     * This expects entityName to name a registered meta class. For example, an entity name foo$Bar
     * whose caption is Bar yields "foo$Bar (Bar)".
     */
    @MetaProperty
    public String getLocalEntityName() {
        Metadata metadata = AppBeans.get(Metadata.class);
        MetaClass metaClass = metadata.getClassNN(entityName);
        MessageTools messageTools = AppBeans.get(MessageTools.class);
        String localName = messageTools.getEntityCaption(metaClass);

        return entityName + " (" + localName + ")";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public ProcRole getProcRole() {
        return procRole;
    }

    public void setProcRole(ProcRole procRole) {
        this.procRole = procRole;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Proc getProc() {
        // Once proc is set, later changes to procRole are not reflected unless setProc(null)
        // clears it. With no role, null is returned and nothing is cached.
        if (proc == null && procRole != null) {
            proc = procRole.getProc();
        }
        return proc;
    }

    public void setProc(Proc proc) {
        this.proc = proc;
    }
}
