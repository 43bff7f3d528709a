/*
 * Renders a meeting document's number as one HTML paragraph for templates that call getNumber with
 * a card and a locale. When there is no number it returns an empty string.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.workflow.core.entity.Card;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_GetNumberMethod")
public class GetNumberMethod extends AbstractTemplateMethod {

    @Override
    public String getFreemarkerName() {
        return "getNumber";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 2);

        Card card = (Card) ((StringModel) args.get(0)).getAdaptedObject(Card.class);
        Locale locale = (Locale) ((StringModel) args.get(1)).getAdaptedObject(Locale.class);
        String result = "";
        // Any card that is not a MeetingDoc fails this cast with ClassCastException, so templates
        // must pass only meeting documents.
        String number = ((MeetingDoc) card).getNumber();
        if (StringUtils.isNotBlank(number)) {
            result = wrapWithBoldFont(messages.getMessage(MeetingDoc.class, "Doc.number", locale)) + ": "
                    + StringEscapeUtils.escapeHtml(number);
        }
        // For example, number "A-7" gives the bold label followed by ": A-7", wrapped in p tags. A
        // null or whitespace-only number leaves result empty, and it is returned without tags.
        if (StringUtils.isBlank(result))
            return result;
        return "<p>" + result + "</p>";
    }
}
