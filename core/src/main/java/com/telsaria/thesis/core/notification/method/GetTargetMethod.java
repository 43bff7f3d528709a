/*
 * Renders a meeting document's target as one HTML paragraph for templates that call getTarget with
 * a card and a locale. When no target is set it returns an empty string.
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

@Component("thesis_GetTargetMethod")
public class GetTargetMethod extends AbstractTemplateMethod {

    @Override
    public String getFreemarkerName() {
        return "getTarget";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 2);

        Card card = (Card) ((StringModel) args.get(0)).getAdaptedObject(Card.class);
        Locale locale = (Locale) ((StringModel) args.get(1)).getAdaptedObject(Locale.class);
        String result = "";
        // Only MeetingDoc cards are accepted; any other card type fails this cast with
        // ClassCastException.
        String target = ((MeetingDoc) card).getTarget();
        // This uses isNotEmpty rather than isNotBlank, so a target made only of spaces still
        // produces a paragraph, while getNumber skips such values.
        if (StringUtils.isNotEmpty(target)) {
            result = wrapWithBoldFont(messages.getMessage(MeetingDoc.class, "MeetingDoc.target", locale)) + ": "
                    + StringEscapeUtils.escapeHtml(target);
        }
        if (StringUtils.isBlank(result))
            return result;
        return "<p>" + result + "</p>";
    }
}
