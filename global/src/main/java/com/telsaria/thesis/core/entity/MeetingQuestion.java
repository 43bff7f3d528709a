/*
 * Persists one question on a meeting document's agenda in DF_MEETING_QUESTION: its order number,
 * text, speaker, planned duration with a time unit, and a comment. The time unit is stored as a
 * string id and exposed as a TimeUnit enum through the setter and getter pair. Two derived
 * properties serve display: a shortened question and a localized duration label. copyFrom clones a
 * question's content into a given document.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.workflow.core.global.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Table(name = "DF_MEETING_QUESTION")
@Entity(name = "df$MeetingQuestion")
@NamePattern("%s|question")
@Listeners("thesis_MeetingQuestionEntityListener")
public class MeetingQuestion extends StandardEntity {

    private static final long serialVersionUID = -8120850243813996583L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MEETING_DOC_ID")
    protected MeetingDoc meetingDoc;

    @Column(name = "NUMBER_")
    protected Integer number;

    @Column(name = "QUESTION", length = 500)
    protected String question;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SPEAKER_ID")
    protected TsUser speaker;

    @Column(name = "DURATION")
    protected Integer duration;

    /**
     * Kept as the TimeUnit id rather than the enum, and a new question starts with the minute
     * unit.
     */
    @Column(name = "TIME_UNIT")
    protected String timeUnit = TimeUnit.MINUTE.getId();

    @Column(name = "COMMENT_", length = 1000)
    protected String comment;

    public void setMeetingDoc(MeetingDoc meetingDoc) {
        this.meetingDoc = meetingDoc;
    }

    public MeetingDoc getMeetingDoc() {
        return meetingDoc;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getQuestion() {
        return question;
    }

    public void setSpeaker(TsUser speaker) {
        this.speaker = speaker;
    }

    public TsUser getSpeaker() {
        return speaker;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        // Passing null clears the stored id, which makes getDurationString return null.
        this.timeUnit = (timeUnit == null) ? null : timeUnit.getId();
    }

    public TimeUnit getTimeUnit() {
        // Rebuilt from the stored id on every call.
        return TimeUnit.fromId(timeUnit);
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    @MetaProperty
    @Transient
    public String getShortQuestion() {
        // Shortens to at most 63 characters including a trailing "..." when the question is
        // longer, so a 100-character question gives its first 60 characters plus "...", and a null
        // question stays null.
        return StringUtils.abbreviate(question, 63);
    }

    @MetaProperty(related = {"duration", "timeUnit"})
    public String getDurationString() {
        // Both parts are required, because without a unit there is no message key to build.
        if (duration != null && timeUnit != null) {
            Messages messages = AppBeans.get(Messages.class);
            // The label is the number, a space and the message for key "duration" plus the unit id
            // from this class's message pack, so a duration of 30 gives "30 " followed by that
            // text.
            return duration + " " + messages.getMessage(MeetingQuestion.class, "duration" + getTimeUnit().getId());
        } else {
            return null;
        }
    }

    /**
     * Binds this question to the given document and copies every other persistent field from the
     * source, not its id. The speaker reference is shared with the source, and the time unit
     * passes through the enum and back to its id.
     */
    public void copyFrom(MeetingDoc meetingDoc, MeetingQuestion meetingQuestionSrc){
        setMeetingDoc(meetingDoc);
        setNumber(meetingQuestionSrc.getNumber());
        setComment(meetingQuestionSrc.getComment());
        setDuration(meetingQuestionSrc.getDuration());
        setTimeUnit(meetingQuestionSrc.getTimeUnit());
        setQuestion(meetingQuestionSrc.getQuestion());
        setSpeaker(meetingQuestionSrc.getSpeaker());

    }

}
