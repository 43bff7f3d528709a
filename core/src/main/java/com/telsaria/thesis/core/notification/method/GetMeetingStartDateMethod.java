/*
 * Template method that renders a meeting's start line as a paragraph. It shows a bold label chosen
 * by the meeting's status, then the start date and time. A meeting without a date gives an empty
 * string.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.workflow.core.entity.Card;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Method for using in notification templates at <tt>getMeetingStartDate</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>card
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>getMeetingStartDate(meetingDoc, locale)</code> with for example:
 *                           <pre>"Date start: 19.05.2014 11:25"</pre>
 */
@Component("thesis_GetMeetingStartDateMethod")
public class GetMeetingStartDateMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "getMeetingStartDate";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        Card card = (Card) ((StringModel) arguments.get(0)).getAdaptedObject(Card.class);

        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);


        // The card must be a MeetingDoc; any other card type throws ClassCastException at this
        // cast.
        Date satertDate = ((MeetingDoc)card).getDateTime();
        String msg = "";
        // The pattern is fixed and does not use the locale argument: day, month, four-digit year,
        // then 24-hour hours and minutes. A null date gives null, which fails the blank check
        // below.
        String dateStart = satertDate != null ? new SimpleDateFormat("dd.MM.yyyy HH:mm").format(satertDate) : null;
        if(StringUtils.isNotBlank(dateStart)) {
            // The label key is the status enum constant name plus '.dateStart'. For example, a
            // status named X looks up 'X.dateStart' in MeetingDoc's messages, so each status needs
            // its own key.
            msg = wrapWithBoldFont(
                        messages.getMessage(MeetingDoc.class, "" +
                                ((MeetingDoc)card).getStatus().name() + ".dateStart", locale)
                    )+ ": " + dateStart;
        }

        return StringUtils.isBlank(msg) ? msg : "<p>" + msg + "</p>";
    }
}
