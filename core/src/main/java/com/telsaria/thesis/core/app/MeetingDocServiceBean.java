/*
 * Sends meeting notifications by email, each carrying an iCalendar invitation.
 * sendNotificationAboutMeeting sorts the addresses of participants, secretary, chairman and
 * initiator into two sets by language, then calls sendEmails once for each set. sendEmails runs a
 * Groovy script to get the subject, caption and description, then has createCalendarEvent build
 * the invitation text. The current user is reloaded at the start of each notification and is both
 * the event organizer and the fallback language source. The email sets and the current user are
 * fields shared between methods, so addEmailToEmailList depends on sendNotificationAboutMeeting
 * setting them first.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;

import groovy.lang.Binding;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Created;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_MeetingService")
public class MeetingDocServiceBean implements MeetingDocService {

    private  Log log = LogFactory.getLog(MeetingDocServiceBean.class);

    @Inject
    protected Resources resources;

    @Inject
    protected Scripting scripting;

    @Inject
    protected EmailerAPI emailer;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FormatTools formatTools;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected ThesisConfig config;

    @Inject
    protected Persistence persistence;

    /**
     * Addresses for the English and the Russian notification. An address sits in at most one of
     * them, because addEmailToEmailList removes it from the other set when it adds it.
     */
    protected Set<String> engEmailsSet = new HashSet<>();
    protected Set<String> ruEmailsSet = new HashSet<>();
    /**
     * User of the notification in progress. addEmailToEmailList reads it for the language
     * fallback.
     */
    protected User currentUser;

    @Override
    public synchronized boolean sendNotificationAboutMeeting(MeetingDoc meetingDoc) {
        // Fields currentUser and both email sets are reused across calls, so calls on this
        // singleton bean are synchronized to keep them from sharing and overwriting them.
        currentUser = reloadUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        // Cleared so that addresses from a previous meeting are not sent again.
        engEmailsSet.clear();
        ruEmailsSet.clear();
        if(meetingDoc.getParticipants() != null) {
            for (MeetingParticipant participant : meetingDoc.getParticipants()) {
                User participantUser = participant.getUser();
                // A participant with no linked user passes an empty language, which falls back to
                // the current user's language. A blank actual email is skipped.
                addEmailToEmailList(participant.getActualEmail(), participantUser == null ? "" : participantUser.getLanguage());
            }
        }
        // Secretary, chairman and initiator are added after the participants. If one of them
        // shares an address with a participant, their own language decides which set that address
        // ends in.
        if (meetingDoc.getSecretary() != null) {
            addEmailToEmailList(meetingDoc.getSecretary().getEmail(), meetingDoc.getSecretary().getLanguage());
        }
        if (meetingDoc.getChairman() != null) {
            addEmailToEmailList(meetingDoc.getChairman().getEmail(), meetingDoc.getChairman().getLanguage());
        }
        if (meetingDoc.getInitiator() != null) {
            addEmailToEmailList(meetingDoc.getInitiator().getEmail(), meetingDoc.getInitiator().getLanguage());
        }
        // Send emails
        if (sendEmails(engEmailsSet, currentUser, meetingDoc, "en") | sendEmails(ruEmailsSet, currentUser, meetingDoc, "ru")) {
            return true;
        }
        // Reached only when neither language group got an email. The non-short-circuit | in the
        // condition above makes both sendEmails calls run even when the first one succeeds.
        log.warn("Email addresses for paticipants isn't specified. Notification about meeting hasn't been sent");
        return false;
    }

    /**
     * Builds a REQUEST-method calendar with one event spanning the meeting's start and end times
     * and returns it as text. Attendees are participants with an actual email, plus the chairman,
     * secretary and initiator when they have an email. Each attendee gets a mailto address with
     * spaces removed, the required-participant role and RSVP true. A malformed mailto address
     * surfaces as URISyntaxException.
     */
    protected String createCalendarEvent(MeetingDoc meetingDoc, String eventName, String descriptionValue, User organizerUser) throws URISyntaxException {
        // Create an empty Calendar (iCalendar).
        Calendar cal = new Calendar();
	// Add mandatory calender properties
        cal.getProperties().add(Version.VERSION_2_0);
        cal.getProperties().add(new ProdId("-//Tezis//Tezis server//EN"));
        cal.getProperties().add(CalScale.GREGORIAN);
        cal.getProperties().add(Method.REQUEST);

	    // setUtc(true) makes both times serialise in UTC, so each client converts them to its own
	    // local time.
	    DateTime startDate = new DateTime(meetingDoc.getDateTime());
	    startDate.setUtc(true);
	    DateTime endDate = new DateTime(meetingDoc.getEndDateTime());
	    endDate.setUtc(true);
        // Initialize a new VEVENT component (that represents an event).
        VEvent meetingEvent = new VEvent(startDate, endDate, eventName);
   
	   // Add mandatory VEVENT properties
	   DateTime currentTime = new DateTime(timeSource.currentTimestamp());
	   currentTime.setUtc(true);
	   meetingEvent.getProperties().add(new Created(currentTime));
	    if (StringUtils.isNotEmpty(meetingDoc.getPlace()))
	   		meetingEvent.getProperties().add(new Location(meetingDoc.getPlace()));
        // Collect participants that have an e-mail address
        Set participants = new HashSet();
	    if (meetingDoc.getParticipants() != null) {
		    for (MeetingParticipant participant : meetingDoc.getParticipants()) {
			    if (StringUtils.isNotEmpty(participant.getActualEmail())){
				    participants.add(participant);
				}
		    }
	    }
	    if (meetingDoc.getChairman() != null && StringUtils.isNotEmpty(meetingDoc.getChairman().getEmail()))
	        participants.add(meetingDoc.getChairman());
	    if (meetingDoc.getSecretary() != null && StringUtils.isNotEmpty(meetingDoc.getSecretary().getEmail()))
	    	participants.add(meetingDoc.getSecretary());
	    if (meetingDoc.getInitiator() != null && StringUtils.isNotEmpty(meetingDoc.getInitiator().getEmail()))
			participants.add(meetingDoc.getInitiator());
	    // The raw set mixes MeetingParticipant and User objects, so each element is handled by its
	    // runtime type.
	    if (CollectionUtils.isNotEmpty(participants))  {
		    for (Object participant : participants) {
			    if (participant instanceof MeetingParticipant) {
				    // A participant whose linked user is also in the set as chairman, secretary or
				    // initiator is skipped. That person then appears only once, as the User entry.
				    if (((MeetingParticipant) participant).getUser() != null && participants.contains(((MeetingParticipant) participant).getUser())) {
					    continue;
				    }
					Attendee attendee = new Attendee("mailto:" + ((MeetingParticipant) participant).getActualEmail().replace(" ", ""));
					attendee.getParameters().add(new Cn(((MeetingParticipant) participant).getName()));
					attendee.getParameters().add(Role.REQ_PARTICIPANT);
					attendee.getParameters().add(Rsvp.TRUE);
					meetingEvent.getProperties().add(attendee);
			    } else if (participant instanceof User) {
				    Attendee attendee = new Attendee("mailto:" + ((User) participant).getEmail().replace(" ", ""));
                    // The common name falls back to the login when the user's name is empty.
                    attendee.getParameters().add(new Cn(StringUtils.defaultIfEmpty(((User) participant).getName() , ((User) participant).getLogin())));
				    attendee.getParameters().add(Role.REQ_PARTICIPANT);
				    attendee.getParameters().add(Rsvp.TRUE);
				    meetingEvent.getProperties().add(attendee);
			    }
		    }
	    }
	    // Add mandatory Outlook VEVENT properties
	    meetingEvent.getProperties().add(Transp.OPAQUE);
	    meetingEvent.getProperties().add(new Sequence());
        Description description = new Description(descriptionValue);
        meetingEvent.getProperties().add(description);
        // The organizer is added only when the user has an email.
        if (StringUtils.isNotEmpty(organizerUser.getEmail())) {
            Organizer organizer = new Organizer("mailto:" + organizerUser.getEmail().replace(" ", ""));
            organizer.getParameters().add(new Cn(formatTools.formatOfficial(organizerUser, userSessionSource.getLocale())));
            meetingEvent.getProperties().add(organizer);
        }
	    // A new random UID is made on each call, so the English and Russian emails carry different
	    // event identifiers.
	    meetingEvent.getProperties().add(new Uid(UUID.randomUUID().toString()));
	    XProperty xProperty = new XProperty("X-MICROSOFT-DISALLOW-COUNTER");
	    xProperty.setValue("FALSE");
	    meetingEvent.getProperties().add(xProperty);
        cal.getComponents().add(meetingEvent);
        // The serialised calendar text becomes both the email body and the attachment.
        return cal.toString();
    }

    /**
     * Reloads the user inside its own transaction to get a current copy. tx.end in finally closes
     * the transaction even when reload throws.
     */
    protected User reloadUser (User user){
        Transaction tx = persistence.createTransaction();
        try {
            return persistence.getEntityManager().reload(user);
        } finally {
            tx.end();
        }
    }

    /**
     * Puts a non-blank address into the set for its language and removes it from the other set, so
     * the last call for an address wins. A blank or null language falls back to the current user's
     * language, then to the session locale's language. Example: a participant 'a@x' with 'ru' goes
     * to the Russian set; if the initiator has the same address with 'en', it moves to the English
     * set.
     */
    protected void addEmailToEmailList(String email, String lang) {
        if (StringUtils.isNotBlank(email)) {
            if (StringUtils.isBlank(lang))
                lang = currentUser.getLanguage() != null ? currentUser.getLanguage() : userSessionSource.getUserSession().getLocale().getLanguage();
            // Only the exact code 'ru' selects the Russian set. Any other language, such as 'de',
            // gets the English version.
            if (lang.equals("ru")) {
                ruEmailsSet.add(email);
                engEmailsSet.remove(email);
            } else {
                engEmailsSet.add(email);
                ruEmailsSet.remove(email);
            }
        }
    }

    /**
     * Sends one notification in the given language to every address in the set. It returns true
     * only when the emailer call completes without throwing. The script runs with lang and
     * meetingDoc bound and returns a map with subject, calendarCaption and body. That body becomes
     * the event description, and the calendar text becomes the email body.
     */
    protected boolean sendEmails(Set<String> emailsSet, User currentUser, MeetingDoc meetingDoc, String lang) {
        Map<String, Object> bindingParams = new HashMap<>();
        bindingParams.put("lang", lang);
        bindingParams.put("meetingDoc", meetingDoc);
        Binding binding = new Binding(bindingParams);
        String subject = null;
        String body = null;
        // The script is read and evaluated again on every call, so once per language.
        Map<String, String> scriptResults = (Map<String, String>) scripting.evaluateGroovy(resources.getResourceAsString("scripts/NotifyAboutAgenta.groovy"), binding);
        subject = scriptResults.get("subject");
        String calendarCaption = scriptResults.get("calendarCaption");
        try {
            // The calendar is built even when the set is empty; in that case the method still
            // returns false below.
            body = createCalendarEvent(meetingDoc, calendarCaption, scriptResults.get("body"), currentUser);
        } catch (URISyntaxException e) {
            log.error("Error creating calendar event for email", e);
            return false;
        }
        StringBuilder emails = new StringBuilder();
        // Addresses are joined with ';' after their spaces are removed. For example, {'a@x', 'b
        // @y'} gives 'a@x;b@y;', in HashSet iteration order.
        for (String email : emailsSet) {
            emails.append(email.replace(" ", "")).append(";");
        }
        if (StringUtils.isNotBlank(emails.toString())) {
            try {
                // When the calendar text is empty, the email goes out as a plain message with no
                // attachment.
                if (StringUtils.isEmpty(body))
                    emailer.sendEmailAsync(new EmailInfo(emails.toString(), subject, body));
                else {
	                // The calendar text is sent both as the body and as a calendar.ics attachment;
	                // the attachment bytes are encoded as UTF-8.
	                EmailAttachment emailAttachment = new EmailAttachment(body.getBytes(StandardCharsets.UTF_8), "calendar.ics");
	                emailer.sendEmailAsync(new EmailInfo(emails.toString(), subject, null, body, new EmailAttachment[]{emailAttachment}));
                }
                return true;
            } catch (Exception e) {
                // Any exception from the emailer is logged with the address list, and the method
                // returns false.
                log.error("Error sending email to " + emails.toString(), e);
            }
        }
        return false;
    }
}
