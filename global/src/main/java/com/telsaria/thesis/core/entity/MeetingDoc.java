/*
 * Defines a meeting document as a JPA entity that extends Doc and is stored in its own table,
 * joined to the parent row on CARD_ID. It holds the meeting's purpose, place, chairman, secretary
 * and initiator users, a duration with its time unit, a status, and owned collections of
 * questions, participants and solutions. Each public setter reads the old value, writes through a
 * protected _persistence_set_* accessor, reads the value back, and calls propertyChanged only when
 * InstanceUtils reports a difference. The three User references are lazy and sit behind
 * EclipseLink value holders that must stay in step with the plain fields. Derived values such as
 * end time, participant list, duration text and localized state are computed on demand, and
 * copyFrom and createVersion take state from another MeetingDoc.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.CubaEnhanced;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.FormatTools;
import com.telsaria.workflow.core.global.TimeUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

/**
 * Scheduled meeting or already held one.
 */
@PrimaryKeyJoinColumn(name = "CARD_ID", referencedColumnName = "ID")
@DiscriminatorValue("130")
@Table(name = "DF_MEETING_DOC")
@NamePattern("%s|descriptionIfLoaded")
@Listeners({"thesis_MeetingDocEntityListener", "thesis_MeetingDocCalendarEventListener"})
@Entity(name = "df$MeetingDoc")
@EnableRestore
@TrackEditScreenHistory
public class MeetingDoc extends Doc implements HasDetailedDescription, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking, CubaEnhanced {

    private static final long serialVersionUID = -1863482452892569337L;
    // Free text of up to 500 characters per the column definition; copyFrom takes it over
    // unchanged.
    @Column(name = "TARGET", length = 500)
    protected String target;

    // Free text of up to 500 characters; copyFrom takes it over unchanged.
    @Column(name = "PLACE", length = 500)
    protected String place;

    // Lazily fetched. Reads and writes go through _persistence_chairman_vh, so this field matches
    // the loaded user only after _persistence_get_chairman has refreshed it from the holder.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CHAIRMAN_ID")
    protected User chairman;

    // Lazily fetched and backed by _persistence_secretary_vh, in the same way as chairman.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SECRETARY_ID")
    protected User secretary;

    // Lazily fetched and backed by _persistence_initiator_vh, in the same way as chairman.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "INITIATOR_ID")
    protected User initiator;

    // Count of timeUnit units. When it is null, getEndDateTime falls back to 30 minutes and
    // getDurationString returns null.
    @Column(name = "DURATION")
    protected Integer duration;

    // Persisted as the integer id of a MeetingTypes constant, and new instances start as AGENDA.
    // getStatus turns the id back into the enum with fromId.
    @Column(name = "STATUS")
    protected Integer status = MeetingTypes.AGENDA.getId();

    // Owned questions, deleted together with the meeting and loaded in order of their number
    // property.
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "meetingDoc")
    @OrderBy("number")
    protected List<MeetingQuestion> meetingQuestions = Lists.newArrayList();

    // Owned participants, fetched lazily and cascade-deleted. A new instance keeps insertion order
    // through the LinkedHashSet, but copyFrom replaces it with a plain HashSet.
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "meetingDoc", fetch = FetchType.LAZY)
    protected Set<MeetingParticipant> participants = Sets.newLinkedHashSet();

    // Owned solutions, cascade-deleted with the meeting. copyFrom does not transfer them.
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "meetingDoc")
    protected List<Solution> solutions = Lists.newArrayList();

    // Persisted as a TimeUnit id string, starting at the id of HOUR. getTimeUnit and setTimeUnit
    // convert between the id and the enum.
    @Column(name = "TIME_UNIT")
    protected String timeUnit = TimeUnit.HOUR.getId();

    @Column(name = "MEETING_COMMENT")
    protected String meetingComment;

    // Lazy-loading holder for secretary, marked transient and XmlTransient so that neither JPA nor
    // JAXB treats it as data. It is created on first use by _persistence_initialize_secretary_vh.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_secretary_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_initiator_vh;

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_chairman_vh;

    // Appends a short piece of text, theme or else comment, to the description, but only when the
    // caller asks for it and there is room under MAX_SUBJECT_LENGTH. includeState and locale are
    // not used here.
    @Override
    public String getDetailedDescription(Locale locale, boolean includeState, boolean includeShortInfo) {
        String description = getDescription();
        if (includeShortInfo && (StringUtils.isNotBlank(getTheme()) || StringUtils.isNotBlank(getComment()))) {
            // Room left for the extra text. For example, if MAX_SUBJECT_LENGTH were 100 and the
            // description 80 characters long, infoLength would be 20. When the room is smaller
            // than MIN_SHORT_INFO_LENGTH, the bare description is returned.
            int length = description.length();
            int infoLength = MAX_SUBJECT_LENGTH - length;
            if (infoLength < MIN_SHORT_INFO_LENGTH)
                return description;

            // Theme wins whenever it is non-blank, otherwise comment is used. The guard above
            // ensures at least one of them is non-blank.
            String shortInfo = StringUtils.defaultIfBlank(getTheme(), getComment());
            // The text is cut to infoLength characters, ellipsis included, but the " - " separator
            // adds three more. The result can therefore be up to three characters longer than
            // MAX_SUBJECT_LENGTH.
            String abbreviated = StringUtils.abbreviate(shortInfo, infoLength);
            return description + " - " + abbreviated;
        } else {
            return description;
        }
    }

    public void setMeetingQuestions(List<MeetingQuestion> meetingQuestions) {
        // The old value is read through the getter so the fetch check runs. propertyChanged fires
        // only when InstanceUtils sees a difference, on top of the persistence-level change event
        // raised inside _persistence_set_meetingQuestions. The other setters below follow the same
        // pattern.
        List<MeetingQuestion> __prevValue = getMeetingQuestions();
        _persistence_set_meetingQuestions(meetingQuestions);
        List<MeetingQuestion> __newValue = getMeetingQuestions();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("meetingQuestions", __prevValue, __newValue);
        }
    }

    public List<MeetingQuestion> getMeetingQuestions() {
        return _persistence_get_meetingQuestions();
    }

    public void setParticipants(Set<MeetingParticipant> participants) {
        Set<MeetingParticipant> __prevValue = getParticipants();
        _persistence_set_participants(participants);
        Set<MeetingParticipant> __newValue = getParticipants();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("participants", __prevValue, __newValue);
        }
    }

    public Set<MeetingParticipant> getParticipants() {
        return _persistence_get_participants();
    }

    public void setSolutions(List<Solution> solutions) {
        List<Solution> __prevValue = getSolutions();
        _persistence_set_solutions(solutions);
        List<Solution> __newValue = getSolutions();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("solutions", __prevValue, __newValue);
        }
    }

    public List<Solution> getSolutions() {
        return _persistence_get_solutions();
    }

    public void setStatus(MeetingTypes status) {
        MeetingTypes __prevValue = getStatus();
        // A null enum clears the stored id. The before and after values are compared as
        // MeetingTypes, not as raw ids.
        _persistence_set_status(status == null ? null : status.getId());
        MeetingTypes __newValue = getStatus();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("status", __prevValue, __newValue);
        }
    }

    public MeetingTypes getStatus() {
        // A null id gives null. Any other id goes through MeetingTypes.fromId, and the fetch check
        // runs on each of the two reads.
        return _persistence_get_status() == null ? null : MeetingTypes.fromId(_persistence_get_status());
    }

    public void setTarget(String target) {
        String __prevValue = getTarget();
        _persistence_set_target(target);
        String __newValue = getTarget();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("target", __prevValue, __newValue);
        }
    }

    public String getTarget() {
        return _persistence_get_target();
    }

    public void setPlace(String place) {
        String __prevValue = getPlace();
        _persistence_set_place(place);
        String __newValue = getPlace();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("place", __prevValue, __newValue);
        }
    }

    public String getPlace() {
        return _persistence_get_place();
    }

    public void setChairman(User chairman) {
        User __prevValue = getChairman();
        _persistence_set_chairman(chairman);
        User __newValue = getChairman();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("chairman", __prevValue, __newValue);
        }
    }

    public User getChairman() {
        return _persistence_get_chairman();
    }

    public void setSecretary(User secretary) {
        User __prevValue = getSecretary();
        _persistence_set_secretary(secretary);
        User __newValue = getSecretary();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("secretary", __prevValue, __newValue);
        }
    }

    public User getSecretary() {
        return _persistence_get_secretary();
    }

    public void setInitiator(User initiator) {
        User __prevValue = getInitiator();
        _persistence_set_initiator(initiator);
        User __newValue = getInitiator();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("initiator", __prevValue, __newValue);
        }
    }

    public User getInitiator() {
        return _persistence_get_initiator();
    }

    public void setDuration(Integer duration) {
        Integer __prevValue = getDuration();
        _persistence_set_duration(duration);
        Integer __newValue = getDuration();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("duration", __prevValue, __newValue);
        }
    }

    public Integer getDuration() {
        return _persistence_get_duration();
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        TimeUnit __prevValue = getTimeUnit();
        // A null unit clears the stored id, and the comparison is made on the converted TimeUnit
        // values.
        _persistence_set_timeUnit(timeUnit == null ? null : timeUnit.getId());
        TimeUnit __newValue = getTimeUnit();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("timeUnit", __prevValue, __newValue);
        }
    }

    public TimeUnit getTimeUnit() {
        // The raw id, possibly null, goes straight to TimeUnit.fromId with no null check here,
        // unlike getStatus.
        return TimeUnit.fromId(_persistence_get_timeUnit());
    }

    public String getMeetingComment() {
        return _persistence_get_meetingComment();
    }

    public void setMeetingComment(String meetingComment) {
        String __prevValue = getMeetingComment();
        _persistence_set_meetingComment(meetingComment);
        String __newValue = getMeetingComment();
        if (!(InstanceUtils.propertyValueEquals(__prevValue, __newValue))) {
            propertyChanged("meetingComment", __prevValue, __newValue);
        }
    }

    // Left with an empty body, so date and dateTime keep whatever was set on them, for example by
    // copyFrom.
    @Override
    protected void fillDateAndDateTime() {
    }

    // Computes the end as the inherited dateTime plus duration in the chosen unit. Example: 10:00
    // with duration 2 and HOUR gives 12:00. With no duration it gives 10:30 whatever the unit, and
    // with no dateTime it gives null.
    public Date getEndDateTime() {
        if (_persistence_get_dateTime() == null)
            return null;
        // Calendar.getInstance uses the default time zone, so day additions follow that zone's
        // calendar.
        Calendar endDateCalendar = Calendar.getInstance();
        endDateCalendar.setTime(_persistence_get_dateTime());
        int calendarTimeUnit;
        switch (getTimeUnit()) {
            case DAY:
                // Adding to DAY_OF_YEAR normalizes across month and year ends, so 3 days from 30
                // December lands in the next January.
                calendarTimeUnit = Calendar.DAY_OF_YEAR;
                break;
            case HOUR:
                // For add, HOUR moves the time by whole hours just as HOUR_OF_DAY would.
                calendarTimeUnit = Calendar.HOUR;
                break;
            default:
                // Any unit other than DAY or HOUR is counted in minutes.
                calendarTimeUnit = Calendar.MINUTE;
                break;
        }
        if (_persistence_get_duration() != null)
            endDateCalendar.add(calendarTimeUnit, _persistence_get_duration());
        else
            endDateCalendar.add(Calendar.MINUTE, 30);
        return endDateCalendar.getTime();
    }

    @Override
    public void createVersion(Doc source, Set<com.telsaria.cuba.core.entity.Entity> toCommit) {
        // After the base versioning step, the raw status id is copied from the source. A source
        // that is not a MeetingDoc makes the cast throw ClassCastException.
        super.createVersion(source, toCommit);
        _persistence_set_status(((MeetingDoc) source)._persistence_get_status());
    }

    @Override
    public void copyFrom(Doc srcDoc, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures,
                         boolean onlyLastAttachmentsVersion, boolean useOriginalAttachmentCreatorAndCreateTs,
                         boolean copyAllVersionMainAttachment, boolean copyAttachments) {
        // The cast throws ClassCastException for any other Doc subtype.
        MeetingDoc meetingSrcDoc = (MeetingDoc) srcDoc;
        super.copyFrom(meetingSrcDoc, toCommit, copySignatures, onlyLastAttachmentsVersion, useOriginalAttachmentCreatorAndCreateTs, copyAllVersionMainAttachment, copyAttachments);

        // Fields are written through the persistence setters so change tracking records them. The
        // chairman, initiator and secretary User objects are shared with the source, not
        // duplicated.
        _persistence_set_target(meetingSrcDoc._persistence_get_target());
        _persistence_set_place(meetingSrcDoc._persistence_get_place());
        _persistence_set_chairman(meetingSrcDoc._persistence_get_chairman());
        _persistence_set_initiator(meetingSrcDoc._persistence_get_initiator());
        _persistence_set_secretary(meetingSrcDoc._persistence_get_secretary());
        _persistence_set_timeUnit(meetingSrcDoc._persistence_get_timeUnit());
        // dateTime and date come from the Doc part of the source and are copied here as well.
        _persistence_set_dateTime(meetingSrcDoc._persistence_get_dateTime());
        _persistence_set_date(meetingSrcDoc._persistence_get_date());
        // Each participant becomes a new MeetingParticipant created through Metadata and linked to
        // this meeting before its data is copied. It is also added to toCommit so the caller saves
        // it with the document.
        Set<MeetingParticipant> participantList = new HashSet<>();
        for (MeetingParticipant participantSrc : meetingSrcDoc.getParticipants()) {
            MeetingParticipant participant = AppBeans.get(Metadata.class).create(MeetingParticipant.class);
            participant.setMeetingDoc(this);
            participant.copyFrom(participantSrc);
            participantList.add(participant);
            toCommit.add(participant);
        }
        _persistence_set_participants(participantList);
        // Questions are recreated in the source's list order. MeetingQuestion.copyFrom receives
        // this meeting as the owner, and each new question is queued in toCommit.
        List<MeetingQuestion> meetingQuestionList = new ArrayList<>();
        for (MeetingQuestion meetingQuestionSrc : meetingSrcDoc.getMeetingQuestions()) {
            MeetingQuestion meetingQuestion = AppBeans.get(Metadata.class).create(MeetingQuestion.class);
            meetingQuestion.copyFrom(this, meetingQuestionSrc);
            meetingQuestionList.add(meetingQuestion);
            toCommit.add(meetingQuestion);
        }
        _persistence_set_meetingQuestions(meetingQuestionList);
        // Solutions and status are not transferred by this method. createVersion copies status
        // separately.
        _persistence_set_meetingComment(meetingSrcDoc._persistence_get_meetingComment());
        _persistence_set_duration(meetingSrcDoc._persistence_get_duration());
    }

    // Builds a comma-separated, alphabetically sorted list of participant names. For example,
    // participants named Smith and Adams give "Adams, Smith", and a null or empty set gives an
    // empty string.
    public String getParticipantsString() {
        StringBuilder participants = new StringBuilder();
        List<String> participantNames = new ArrayList<>();

        if (getParticipants() != null && !getParticipants().isEmpty()) {
            for (MeetingParticipant meetingParticipant : getParticipants()) {
                // Per participant the first match wins: the officially formatted user, then the
                // contact person, then an Individual contractor, otherwise the free text from
                // getOuter.
                if (meetingParticipant.getUser() != null) {
                    String name = AppBeans.get(FormatTools.class).formatOfficial(meetingParticipant.getUser(), null);
                    participantNames.add(name);
                } else if (meetingParticipant.getContactPerson() != null) {
                    String name = meetingParticipant.getContactPerson().getFirstValidName();
                    if (meetingParticipant.getContactPerson().getCompany() != null)
                        name += " (" + meetingParticipant.getContactPerson().getCompany().getName() + ")";
                    if (StringUtils.isNotBlank(name))
                        participantNames.add(name);
                } else if (meetingParticipant.getContractor() != null && meetingParticipant.getContractor() instanceof Individual) {
                    String name = ((Individual) meetingParticipant.getContractor()).getFirstValidName();
                    if (StringUtils.isNotBlank(name))
                        participantNames.add(name);
                } else
                    participantNames.add(meetingParticipant.getOuter());
            }
            // Natural String order, which is case-sensitive, so uppercase names sort before
            // lowercase ones.
            Collections.sort(participantNames);
            for (String participantName : participantNames) {
                participants.append(participantName).append(", ");
            }
            // Removes the trailing ", ". The length check leaves the builder untouched when no
            // names were appended.
            if (participants.length() > 2)
                participants.delete(participants.length() - 2, participants.length());
        }
        return participants.toString();
    }

    @Override
    public String getLocState() {
        // Only a state string exactly equal to ",New," gets the meeting-specific MeetingDoc.New
        // message. Every other state is localized by Doc.
        if (",New,".equals(_persistence_get_state())) {
            Messages messages = (Messages) AppBeans.get(Messages.NAME);
            return messages.getMessage(MeetingDoc.class, "MeetingDoc.New");
        } else
            return super.getLocState();
    }

    @Override
    public String getLocState(Locale locale) {
        // Same rule as getLocState(), with the message resolved for the given locale.
        if (",New,".equals(_persistence_get_state())) {
            Messages messages = (Messages) AppBeans.get(Messages.NAME);
            return messages.getMessage(MeetingDoc.class, "MeetingDoc.New", locale);
        } else
            return super.getLocState(locale);
    }

    // Declared as depending on duration and timeUnit, so bound views refresh it when either
    // changes. Example: duration 3 with unit id X gives "3 " followed by the message for key
    // "durationX". If either value is null, it returns null.
    @MetaProperty(related = {"duration", "timeUnit"})
    public String getDurationString() {
        if (_persistence_get_duration() != null && _persistence_get_timeUnit() != null)
            return _persistence_get_duration() + " " + AppBeans.get(Messages.class).getMessage(MeetingDoc.class, "duration" + getTimeUnit().getId());
        return null;
    }

    @Override
    public Object _persistence_post_clone() {
        // The three value holders are cloned so the copy does not share lazy-loading state with
        // the original. Listener, fetch group, session and primary key are cleared so the clone
        // carries none of the original's tracking or identity.
        super._persistence_post_clone();
        if (_persistence_secretary_vh != null) {
            _persistence_secretary_vh = (WeavedAttributeValueHolderInterface) _persistence_secretary_vh.clone();
        }
        if (_persistence_initiator_vh != null) {
            _persistence_initiator_vh = (WeavedAttributeValueHolderInterface) _persistence_initiator_vh.clone();
        }
        if (_persistence_chairman_vh != null) {
            _persistence_chairman_vh = (WeavedAttributeValueHolderInterface) _persistence_chairman_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject object) {
        // Returns a fresh, empty MeetingDoc and ignores the argument.
        return new MeetingDoc();
    }

    // Attribute names are compared by reference, as the weaver passes interned names
    @Override
    public Object _persistence_get(String s) {
        if (s == "duration") {
            return duration;
        }
        if (s == "meetingComment") {
            return meetingComment;
        }
        if (s == "secretary") {
            return secretary;
        }
        if (s == "meetingQuestions") {
            return meetingQuestions;
        }
        if (s == "solutions") {
            return solutions;
        }
        if (s == "initiator") {
            return initiator;
        }
        if (s == "chairman") {
            return chairman;
        }
        if (s == "place") {
            return place;
        }
        if (s == "target") {
            return target;
        }
        if (s == "status") {
            return status;
        }
        if (s == "timeUnit") {
            return timeUnit;
        }
        if (s == "participants") {
            return participants;
        }
        // Names not matched above are resolved by Doc.
        return super._persistence_get(s);
    }

    @Override
    public void _persistence_set(String s, Object o) {
        if (s == "duration") {
            duration = (Integer) o;
            return;
        }
        if (s == "meetingComment") {
            meetingComment = (String) o;
            return;
        }
        if (s == "secretary") {
            secretary = (User) o;
            return;
        }
        if (s == "meetingQuestions") {
            meetingQuestions = (List) o;
            return;
        }
        if (s == "solutions") {
            solutions = (List) o;
            return;
        }
        if (s == "initiator") {
            initiator = (User) o;
            return;
        }
        if (s == "chairman") {
            chairman = (User) o;
            return;
        }
        if (s == "place") {
            place = (String) o;
            return;
        }
        if (s == "target") {
            target = (String) o;
            return;
        }
        if (s == "status") {
            status = (Integer) o;
            return;
        }
        if (s == "timeUnit") {
            timeUnit = (String) o;
            return;
        }
        if (s == "participants") {
            participants = (Set) o;
            return;
        }
        // Names not matched above are handled by Doc.
        super._persistence_set(s, o);
    }

    protected Integer _persistence_get_duration() {
        // Lets the fetch-group support load the attribute if this instance was read with a partial
        // fetch group. The same call runs before every field read below.
        _persistence_checkFetched("duration");
        return duration;
    }

    protected void _persistence_set_duration(Integer duration) {
        // The change event is raised with the field's old value before the assignment, so the
        // change listener sees the real previous value. The other plain setters below follow this
        // order.
        _persistence_checkFetchedForSet("duration");
        _persistence_propertyChange("duration", this.duration, duration);
        this.duration = duration;
    }

    protected String _persistence_get_meetingComment() {
        _persistence_checkFetched("meetingComment");
        return meetingComment;
    }

    protected void _persistence_set_meetingComment(String meetingComment) {
        _persistence_checkFetchedForSet("meetingComment");
        _persistence_propertyChange("meetingComment", this.meetingComment, meetingComment);
        this.meetingComment = meetingComment;
    }

    // Wraps the current field value in a new ValueHolder, flagged as newly created so
    // _persistence_get_secretary_vh pushes the field into it on the next call.
    protected void _persistence_initialize_secretary_vh() {
        if (_persistence_secretary_vh == null) {
            _persistence_secretary_vh = new ValueHolder(secretary);
            _persistence_secretary_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    // Returns the holder after first writing the field's current user into it. This happens only
    // when the holder is coordinated or newly created, and only when the two differ by reference.
    protected WeavedAttributeValueHolderInterface _persistence_get_secretary_vh() {
        _persistence_initialize_secretary_vh();
        if (_persistence_secretary_vh.isCoordinatedWithProperty()
                || _persistence_secretary_vh.isNewlyWeavedValueHolder()) {
            User user = _persistence_get_secretary();
            if (user != _persistence_secretary_vh.getValue()) {
                _persistence_set_secretary(user);
            }
        }
        return _persistence_secretary_vh;
    }

    // Installs the holder supplied by the persistence layer. If it is already instantiated, the
    // field is synchronized to its value. If not, the field is cleared so the next get loads the
    // user through the holder.
    protected void _persistence_set_secretary_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_secretary_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            User user = _persistence_get_secretary();
            Object value = valueHolder.getValue();
            if (user != value) {
                _persistence_set_secretary((User) value);
            }
        } else {
            secretary = null;
        }
    }

    protected User _persistence_get_secretary() {
        _persistence_checkFetched("secretary");
        _persistence_initialize_secretary_vh();
        // getValue on an uninstantiated holder triggers the lazy load, and the result is cached in
        // the field.
        secretary = (User) _persistence_secretary_vh.getValue();
        return secretary;
    }

    protected void _persistence_set_secretary(User secretary) {
        _persistence_checkFetchedForSet("secretary");
        _persistence_initialize_secretary_vh();
        // The field is refreshed from the holder first so the change event reports the user
        // actually loaded. Field and holder are then both set, keeping them equal.
        this.secretary = (User) _persistence_secretary_vh.getValue();
        _persistence_propertyChange("secretary", this.secretary, secretary);
        this.secretary = secretary;
        _persistence_secretary_vh.setValue(secretary);
    }

    protected List _persistence_get_meetingQuestions() {
        _persistence_checkFetched("meetingQuestions");
        // The list field itself is returned, so adding to or removing from it sends no change
        // event.
        return meetingQuestions;
    }

    protected void _persistence_set_meetingQuestions(List meetingQuestions) {
        _persistence_checkFetchedForSet("meetingQuestions");
        _persistence_propertyChange("meetingQuestions", this.meetingQuestions, meetingQuestions);
        this.meetingQuestions = meetingQuestions;
    }

    protected List _persistence_get_solutions() {
        _persistence_checkFetched("solutions");
        // The list field itself is returned, so changing its contents sends no change event.
        return solutions;
    }

    protected void _persistence_set_solutions(List solutions) {
        _persistence_checkFetchedForSet("solutions");
        _persistence_propertyChange("solutions", this.solutions, solutions);
        this.solutions = solutions;
    }

    // Same initialization as for secretary, applied to the initiator holder.
    protected void _persistence_initialize_initiator_vh() {
        if (_persistence_initiator_vh == null) {
            _persistence_initiator_vh = new ValueHolder(initiator);
            _persistence_initiator_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_initiator_vh() {
        _persistence_initialize_initiator_vh();
        if (_persistence_initiator_vh.isCoordinatedWithProperty()
                || _persistence_initiator_vh.isNewlyWeavedValueHolder()) {
            User user = _persistence_get_initiator();
            if (user != _persistence_initiator_vh.getValue()) {
                _persistence_set_initiator(user);
            }
        }
        return _persistence_initiator_vh;
    }

    // Same synchronization rules as _persistence_set_secretary_vh, applied to initiator.
    protected void _persistence_set_initiator_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_initiator_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            User user = _persistence_get_initiator();
            Object value = valueHolder.getValue();
            if (user != value) {
                _persistence_set_initiator((User) value);
            }
        } else {
            initiator = null;
        }
    }

    protected User _persistence_get_initiator() {
        _persistence_checkFetched("initiator");
        _persistence_initialize_initiator_vh();
        // Reading the holder may trigger the lazy load, and the field caches the result.
        initiator = (User) _persistence_initiator_vh.getValue();
        return initiator;
    }

    protected void _persistence_set_initiator(User initiator) {
        _persistence_checkFetchedForSet("initiator");
        _persistence_initialize_initiator_vh();
        // The previous initiator is taken from the holder before the event is raised. Field and
        // holder are then set together.
        this.initiator = (User) _persistence_initiator_vh.getValue();
        _persistence_propertyChange("initiator", this.initiator, initiator);
        this.initiator = initiator;
        _persistence_initiator_vh.setValue(initiator);
    }

    // Same initialization as for secretary, applied to the chairman holder.
    protected void _persistence_initialize_chairman_vh() {
        if (_persistence_chairman_vh == null) {
            _persistence_chairman_vh = new ValueHolder(chairman);
            _persistence_chairman_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    protected WeavedAttributeValueHolderInterface _persistence_get_chairman_vh() {
        _persistence_initialize_chairman_vh();
        if (_persistence_chairman_vh.isCoordinatedWithProperty() || _persistence_chairman_vh.isNewlyWeavedValueHolder()) {
            User user = _persistence_get_chairman();
            if (user != _persistence_chairman_vh.getValue()) {
                _persistence_set_chairman(user);
            }
        }
        return _persistence_chairman_vh;
    }

    // Same synchronization rules as _persistence_set_secretary_vh, applied to chairman.
    protected void _persistence_set_chairman_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_chairman_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            User user = _persistence_get_chairman();
            Object value = valueHolder.getValue();
            if (user != value) {
                _persistence_set_chairman((User) value);
            }
        } else {
            chairman = null;
        }
    }

    protected User _persistence_get_chairman() {
        _persistence_checkFetched("chairman");
        _persistence_initialize_chairman_vh();
        // Reading the holder may trigger the lazy load, and the field caches the result.
        chairman = (User) _persistence_chairman_vh.getValue();
        return chairman;
    }

    protected void _persistence_set_chairman(User chairman) {
        _persistence_checkFetchedForSet("chairman");
        _persistence_initialize_chairman_vh();
        // The previous chairman is taken from the holder before the event is raised. Field and
        // holder are then set together.
        this.chairman = (User) _persistence_chairman_vh.getValue();
        _persistence_propertyChange("chairman", this.chairman, chairman);
        this.chairman = chairman;
        _persistence_chairman_vh.setValue(chairman);
    }

    protected String _persistence_get_place() {
        _persistence_checkFetched("place");
        return place;
    }

    protected void _persistence_set_place(String place) {
        _persistence_checkFetchedForSet("place");
        _persistence_propertyChange("place", this.place, place);
        this.place = place;
    }

    protected String _persistence_get_target() {
        _persistence_checkFetched("target");
        return target;
    }

    protected void _persistence_set_target(String target) {
        _persistence_checkFetchedForSet("target");
        _persistence_propertyChange("target", this.target, target);
        this.target = target;
    }

    protected Integer _persistence_get_status() {
        _persistence_checkFetched("status");
        // Returns the raw MeetingTypes id that getStatus converts.
        return status;
    }

    protected void _persistence_set_status(Integer status) {
        _persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }

    protected String _persistence_get_timeUnit() {
        _persistence_checkFetched("timeUnit");
        // Returns the raw TimeUnit id that getTimeUnit and getDurationString use.
        return timeUnit;
    }

    protected void _persistence_set_timeUnit(String timeUnit) {
        _persistence_checkFetchedForSet("timeUnit");
        _persistence_propertyChange("timeUnit", this.timeUnit, timeUnit);
        this.timeUnit = timeUnit;
    }

    protected Set _persistence_get_participants() {
        _persistence_checkFetched("participants");
        // The set field itself is returned, so changing its contents sends no change event.
        return participants;
    }

    protected void _persistence_set_participants(Set participants) {
        _persistence_checkFetchedForSet("participants");
        _persistence_propertyChange("participants", this.participants, participants);
        this.participants = participants;
    }

}
