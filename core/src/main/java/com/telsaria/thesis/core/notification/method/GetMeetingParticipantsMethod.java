/*
 * Template method that renders a meeting's participants as a paragraph. It shows a bold localized
 * label, then the HTML-escaped participants string. When the participants string is blank, it
 * returns an empty string.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.notification.NotificationTemplateBean;
import com.telsaria.workflow.core.entity.Card;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>getMeetingParticipants</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>card
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>getMeetingParticipants(meetingDoc, locale)</code> with for example:
 *                           <pre>"Participants: user1; user2; user3, ..., userN"</pre>
 */
@Component("thesis_GetMeetingParticipantsMethod")
public class GetMeetingParticipantsMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "getMeetingParticipants";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        Card card = (Card) ((StringModel) arguments.get(0)).getAdaptedObject(Card.class);

        // The card must be a MeetingDoc. Any other card type makes this cast throw
        // ClassCastException before any output is built.
        MeetingDoc meetingDoc = (MeetingDoc)card;
        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        // The whole participants string is escaped as one value; it is not split into names.
        String participants = meetingDoc.getParticipantsString();
        String msg = "";
        if(StringUtils.isNotBlank(participants)) {
            // The label key is looked up against NotificationTemplateBean's messages, not
            // MeetingDoc's.
            msg = wrapWithBoldFont(
                            messages.getMessage(NotificationTemplateBean.class, "MeetingDoc.participants", locale)
                    )+ ": " + StringEscapeUtils.escapeHtml(participants);
        }

        // A blank msg is returned as is, so templates get nothing rather than an empty paragraph.
        return StringUtils.isBlank(msg) ? msg : "<p>" + msg + "</p>";
    }
}
