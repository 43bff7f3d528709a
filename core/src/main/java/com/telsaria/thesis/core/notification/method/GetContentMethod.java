/*
 * Template method that renders a card's main text as a single HTML paragraph. For a task it shows
 * the full description under the localized 'Task.fullDescr' label. For a simple document it shows
 * the comment under the 'SimpleDoc.comment' label. Values are HTML-escaped and newlines become
 * <br>. Other card types, or blank text, give an empty string.
 */
package com.telsaria.thesis.core.notification.method;

import com.telsaria.thesis.core.entity.Contract;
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

/**
 * Method for using in notification templates at <tt>getContent</tt> token<br/>
 * with two arguments:
 * <ol>
 *   <li>card
 *   </li>
 *   <li>
 *       locale
 *   </li>
 * </ol>
 *
 * Use in freemarker syntax: <code>getContent(task, locale)</code>
 */
@Component("thesis_GetContentMethod")
public class GetContentMethod extends AbstractTemplateMethod {
    @Override
    public String getFreemarkerName() {
        return "getContent";
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        checkArguments(arguments, 2);

        // The first argument must be a bean-wrapped model; getAdaptedObject unwraps it to the
        // card.
        Card card = (Card) ((StringModel) arguments.get(0)).getAdaptedObject(Card.class);

        Locale locale = (Locale) ((StringModel) arguments.get(1)).getAdaptedObject(Locale.class);

        String msg = "";
        if(card instanceof Task) {
            String fullDescription = ((Task) card).getFullDescr() != null ? ((Task) card).getFullDescr() : "";
            // Escaping comes before the newline replacement so the inserted <br> tags are not
            // escaped themselves. For example, 'a<b' then a newline then 'c' becomes
            // 'a&lt;b<br>c'.
            fullDescription = StringEscapeUtils.escapeHtml(fullDescription).replace("\n", "<br>");
            // Whitespace-only descriptions are skipped and leave msg empty.
            if (StringUtils.isNotBlank(fullDescription)) {
                msg = wrapWithBoldFont(messages.getMessage(Task.class, "Task.fullDescr", locale))
                        + ": " + fullDescription;
            }
        } else if (card instanceof SimpleDoc) {
            String theme = ((SimpleDoc) card).getComment();
            // A null comment stays null and is then rejected by isNotBlank.
            if(theme != null) {
                theme = StringEscapeUtils.escapeHtml(theme).replaceAll("\n", "<br>");
            }

            if(StringUtils.isNotBlank(theme)) {
                msg = wrapWithBoldFont(messages.getMessage(SimpleDoc.class, "SimpleDoc.comment", locale))
                        + ": " + theme;
            }
        } else if (card instanceof Contract) {
        }

        // A blank result is returned without a paragraph, so templates can output it
        // unconditionally without leaving an empty paragraph.
        return StringUtils.isBlank(msg) ? msg : "<p>" + msg + "</p>";
    }
}
