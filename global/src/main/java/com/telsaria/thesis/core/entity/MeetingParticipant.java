/*
 * Models one participant of a meeting document. A participant is a system user, a contact person,
 * a contractor, or an outside person given only as free text with an email. The derived accessors
 * getName, getActualEmail and getCaption check the user first, then the contact person, then the
 * contractor, and finally fall back to the stored text fields. getType maps the same links to a
 * MeetingParticipantTypes value. copyFrom takes over another participant's links and saves its
 * resolved name and email into the text fields.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.security.entity.User;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * The display pattern names getCaption and lists the properties that method reads.
 */
@NamePattern("#getCaption|user,outer,contactPerson,contractor")
@Entity(name = "df$MeetingParticipant")
@Table(name = "DF_MEETING_PARTICIPANT")
@Listeners({"thesis_MeetingParticipantEntityListener", "thesis_MeetingParticipantCalendarEventListener"})
public class MeetingParticipant extends StandardEntity {

    private static final long serialVersionUID = -8254831303425534338L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MEETING_DOC_ID")
    protected MeetingDoc meetingDoc;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    // Free-text name of a participant with no user, contact person or contractor; getName and
    // getCaption return it only in that case.
    @Lob
    @Column(name = "OUTER_", length = 10000)
    protected String outer;

    // Read-only mapping of the same column as outer
    @Lob
    @Column(name = "OUTER_", length = 10000, insertable = false, updatable = false)
    protected String outerName;

    // Stored email, returned by getActualEmail only when no user, contact person or contractor is
    // set.
    @Column(name = "EMAIL")
    protected String email;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTACT_PERSON_ID")
    protected ContactPerson contactPerson;

    public void setMeetingDoc(MeetingDoc meetingDoc) {
        this.meetingDoc = meetingDoc;
    }

    public MeetingDoc getMeetingDoc() {
        return meetingDoc;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setOuter(String outer) {
        this.outer = outer;
    }

    public String getOuter() {
        return outer;
    }

    // outerName maps the same column but is never written, so setOuter does not change it; it
    // keeps the value as last loaded.
    public String getOuterName() {
        return outerName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CONTRACTOR_ID")
    protected Contractor contractor;

    public Contractor getContractor() {
        return contractor;
    }

    public void setContractor(Contractor contractor) {
        this.contractor = contractor;
    }

    @MetaProperty
    @Transient
    public MeetingParticipantTypes getType() {
        // A contractor also yields id 0 (CONTACT_PERSON). For example, only a user set gives 1
        // (EMPLOYEE), nothing set gives 2 (OUTER), and a contractor set together with a user still
        // gives 0.
        return MeetingParticipantTypes.fromId(getContactPerson() == null && getContractor() == null ?
                getUser() != null ? 1 : 2 : 0);
    }

    @MetaProperty
    @Transient
    public String getName() {
        String name;
        if (user != null) {
            // Uses the login when the user's name is null or empty.
            name = StringUtils.defaultIfEmpty(user.getName(), user.getLogin());
        } else if (contactPerson != null) {
            name = contactPerson.getFirstValidName();
        } else if (contractor != null) {
            // Individuals are named by their first valid name; other contractors use their plain
            // name.
            if (contractor instanceof Individual) {
                name = ((Individual) contractor).getFirstValidName();
            } else {
                name = contractor.getName();
            }
        } else {
            name = outer;
        }
        return name;
    }

    @MetaProperty
    @Transient
    public String getActualEmail() {
        String email;
        if (user != null) {
            email = user.getEmail();
        } else if (contactPerson != null) {
            email = contactPerson.getEmail();
        } else if (contractor != null) {
            email = contractor.getEmail();
        } else {
            email = this.email;
        }
        return email;
    }

    public void copyFrom(MeetingParticipant meetingParticipant) {
        this.setId(getId());
        this.setContractor(meetingParticipant.getContractor());
        this.setContactPerson(meetingParticipant.getContactPerson());
        this.setUser(meetingParticipant.getUser());
        // Saves the resolved email and name, not the source's raw fields, so this copy still reads
        // sensibly through email and outer if its links are later cleared.
        this.setEmail(meetingParticipant.getActualEmail());
        this.setOuter(meetingParticipant.getName());
    }

    public String getCaption() {
        String caption;
        if (user != null) {
            caption = user.getCaption();
        } else if (contactPerson != null) {
            // Unlike getName, the caption adds the company, so contact N at company C reads "N
            // (C)"; without a company it is just "N".
            caption = contactPerson.getFirstValidName();
            Company company = contactPerson.getCompany();
            if (company != null) {
                caption += " (" + company.getName() + ")";
            }
        } else if (contractor != null && contractor instanceof Individual) {
            // A user's caption comes from user.getCaption rather than name or login, so captions
            // may differ from getName.
            caption = ((Individual) contractor).getFirstValidName();
        } else if (contractor != null) {
            caption = contractor.getName();
        } else {
            caption = outer;
        }
        return caption;
    }
}
