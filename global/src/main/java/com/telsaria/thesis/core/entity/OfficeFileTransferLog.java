/*
 * JPA entity for one hand-over of an office file to a correspondent. It holds the user who issued
 * it, the transfer, due and return dates, a comment of up to 1000 characters and a flag for an
 * overdue notice. When its @PostConstruct hook runs, init fills in the transfer date and the
 * issuer, so a new record needs only receiver, file and due date set by callers.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity(name = "ts$OfficeFileTransferLog")
@Table(name = "TS_OFFICE_FILE_TRANSFER_LOG")
public class OfficeFileTransferLog extends StandardEntity {

    private static final long serialVersionUID = -4424617432138585863L;

    /**
     * Lazy fetch: the user is read from the database only when it is first accessed, not with the
     * log row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ISSUED_BY")
    protected User issuedBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="RECEIVER_ID")
    protected Correspondent receiver;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="OFFICE_FILE_ID")
    protected OfficeFile officeFile;

    /**
     * TemporalType.DATE keeps only the calendar day, so the full timestamp set in init loses its
     * time of day once stored.
     */
    @Column(name = "TRANSFER_DATE")
    @Temporal(TemporalType.DATE)
    protected Date transferDate;

    /**
     * init leaves this null, so it stays null until setReturnDate is called.
     */
    @Column(name = "RETURN_DATE")
    @Temporal(TemporalType.DATE)
    protected Date returnDate;

    @Column(name = "DUE_DATE")
    @Temporal(TemporalType.DATE)
    protected Date dueDate;

    @Column(name = "COMMENT_", length = 1000)
    protected String comment;

    @PostConstruct
    protected void init() {
        // TimeSource supplies the current time instead of new Date().
        transferDate = AppBeans.get(TimeSource.class).currentTimestamp();
        // Records the session's current user, or the substituted user when a substitution is
        // active.
        issuedBy = AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser();
    }

    /**
     * Starts as false for new instances, but being a Boolean it can still hold null if a caller
     * sets it.
     */
    @Column(name = "OVERDUE_NOTIFIED")
    protected Boolean overdueNotified = false;

    public OfficeFile getOfficeFile() {
        return officeFile;
    }

    public void setOfficeFile(OfficeFile officeFile) {
        this.officeFile = officeFile;
    }

    public Date getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(Date transferDate) {
        this.transferDate = transferDate;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Correspondent getReceiver() {
        return receiver;
    }

    public void setReceiver(Correspondent receiver) {
        this.receiver = receiver;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public User getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(User issuedBy) {
        this.issuedBy = issuedBy;
    }

    public Boolean getOverdueNotified() {
        return overdueNotified;
    }

    public void setOverdueNotified(Boolean overdueNotified) {
        this.overdueNotified = overdueNotified;
    }
}
