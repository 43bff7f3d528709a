/*
 * Renders a card's subject line as one HTML paragraph for templates that call getTheme with a card
 * and a locale. The card's type picks the field: the task name for tasks, the theme for simple and
 * meeting documents, and the comment for contracts. Any other card type gives an empty string.
 * Values are HTML-escaped before being joined to a bold label.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import freemarker.ext.beans.StringModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("thesis_GetThemeMethod")
public class GetThemeMethod extends AbstractTemplateMethod {

    @Override
    public String getFreemarkerName() {
        return "getTheme";
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Object exec(List args) throws TemplateModelException {
        checkArguments(args, 2);

        Card card = (Card) ((StringModel) args.get(0)).getAdaptedObject(Card.class);
        Locale locale = (Locale) ((StringModel) args.get(1)).getAdaptedObject(Locale.class);

        String result = "";
        // The type checks run in this order and the first match wins. The Task line is built
        // without any blank check on the name.
        if (card instanceof Task) {
            result = wrapWithBoldFont(messages.getMessage(Task.class, "Task.taskName", locale))
                    + ": " + StringEscapeUtils.escapeHtml(((Task) card).getTaskName());
        }
        else if (card instanceof SimpleDoc) {
            String theme = ((SimpleDoc) card).getTheme();
            if (StringUtils.isNotBlank(theme))
                result = wrapWithBoldFont(messages.getMessage(SimpleDoc.class, "SimpleDoc.theme", locale)) + ": "
                        + StringEscapeUtils.escapeHtml(theme);
        }
        else if (card instanceof Contract) {
            String description = ((Contract) card).getComment();
            if (StringUtils.isNotBlank(description)) {
                // Escaping first keeps the inserted br tags from being escaped themselves; each
                // line feed in the comment becomes a line break.
                description = StringEscapeUtils.escapeHtml(description).replaceAll("\n", "<br>");
                result = wrapWithBoldFont(messages.getMessage(Contract.class, "Contract.comment", locale)) + ": " + description;
            }
        }
        else if (card instanceof MeetingDoc) {
            String theme = ((MeetingDoc) card).getTheme();
            // Meeting documents reuse the SimpleDoc theme label rather than a key of their own.
            if (StringUtils.isNotBlank(theme))
                result = wrapWithBoldFont(messages.getMessage(SimpleDoc.class, "SimpleDoc.theme", locale)) + ": "
                        + StringEscapeUtils.escapeHtml(theme);
        }
        // A blank result, from an unmatched type or a blank field, is returned as-is so templates
        // get no empty paragraph.
        if (StringUtils.isBlank(result))
            return result;
        return "<p>" + result + "</p>";
    }
}
