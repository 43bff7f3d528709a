/*
 * Before a meeting document is inserted or updated, this listener rebuilds two derived text fields
 * from the document's data. The description combines localized status text, the number and the
 * formatted date-time, and is rebuilt only when one of its source fields is dirty. The comment
 * joins the linked solutions, or, if there are none, the numbered questions, and is rebuilt only
 * when either collection is dirty. Insert delegates to the update path, so both events follow the
 * same dirty-field checks. Both helper methods read rows by querying through the caller's
 * EntityManager with the local view.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_MeetingDocEntityListener")
public class MeetingDocEntityListener
        implements BeforeUpdateEntityListener<MeetingDoc>, BeforeInsertEntityListener<MeetingDoc> {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    protected Log log = LogFactory.getLog(MeetingDocEntityListener.class);

    public MeetingDocEntityListener() {
    }

    @Override
    public void onBeforeUpdate(MeetingDoc entity, EntityManager em) {
        // The dirty-field set decides which of the two blocks below runs; if it holds none of the
        // listed names, both description and comment keep their current values.
        Set<String> dirtyFields = persistence.getTools().getDirtyFields(entity);

        // The description is rebuilt only when one of the parts it is made from changes.
        if (CollectionUtils.containsAny(dirtyFields, Arrays.asList("status", "number", "date", "dateTime"))) {
            StringBuilder description = new StringBuilder();
            // The description always starts with the localized message for the status enum value,
            // so even a document with no number and no date-time gets a non-empty description.
            description.append(messages.getMessage(entity.getStatus()));

            // Under an English locale the localized word for a meeting document is left out.
            if (!Locale.ENGLISH.equals(userSessionSource.getUserSession().getLocale())) {
                description
                        .append(" ")
                        .append(messages.getMessage(getClass(), "meetingDoc").toLowerCase());
            }

            String number = entity.getNumber();
            if (StringUtils.isNotBlank(number)) {
                description.append(" ");
                // The number is trimmed before it is appended, so " 12 " is written as "12" after
                // the number prefix; a blank number leaves out both the prefix and the number.
                description.append(messages.getMessage(getClass(), "Doc.numberPrefix")).append(" ");
                description.append(StringUtils.trimToEmpty(number));
            }

            // A change to "date" triggers the rebuild, but only dateTime is printed. The date
            // prefix key depends on the status, built as the status name plus ".datePrefix", and
            // the date is written as two-digit day, two-digit month and four-digit year, joined by
            // dots.
            Date date = entity.getDateTime();
            if (date != null) {
                description
                        .append(" ")
                        .append(messages.getMessage(getClass(), entity.getStatus().name() + ".datePrefix")).append(" ")
                        .append(String.format("%1$td.%1$tm.%1$tY", date));
            }

            // The new text replaces the whole previous description; nothing from the old value is
            // kept.
            entity.setDescription(description.toString());
        }

        if (CollectionUtils.containsAny(dirtyFields, Arrays.asList("meetingQuestions", "solutions"))) {

            // Solutions take priority; the question list is used only when there are no solutions.
            String commentString = getSolutionsString(entity, em);

            if (StringUtils.isEmpty(commentString)) {
                commentString = getMeetingQuestionsString(entity, em);
            }

            // An empty result is stored as null, not as an empty string.
            if (StringUtils.isEmpty(commentString)) {
                commentString = null;
            }

            entity.setComment(commentString);
        }
    }


    @Override
    public void onBeforeInsert(MeetingDoc entity, EntityManager em) {
        // Insert runs the same description and comment building as update.
        onBeforeUpdate(entity, em);
    }

    /**
     * Reads the questions with a query on the document id through the given EntityManager, not
     * from the entity's collection in memory. It returns an empty string when there are no
     * questions.
     */
    public String getMeetingQuestionsString(MeetingDoc doc, EntityManager em) {
        // Questions are ordered by number, so the comment lists them as "1. ...", "2. ..." on
        // separate lines.
        List<MeetingQuestion> questions = em.createQuery(
                "select q from df$MeetingQuestion q " +
                        "where q.meetingDoc.id = :meetingDocId " +
                        "order by q.number", MeetingQuestion.class)
                .setParameter("meetingDocId", doc.getId())
                .setViewName(View.LOCAL)
                .getResultList();

        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(questions)) {
            Iterator<MeetingQuestion> iterator = questions.iterator();
            while (iterator.hasNext()) {
                MeetingQuestion question = iterator.next();
                sb.append(question.getNumber()).append(". ").append(question.getQuestion());
                // A newline is added only between items, so the result never ends with a newline.
                if (iterator.hasNext()) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Works the same way as getMeetingQuestionsString, but writes each solution's text as it is,
     * with no numbering. It returns an empty string when there are no solutions.
     */
    public String getSolutionsString(MeetingDoc doc, EntityManager em) {
        // No ordering is given here, so the order of the solutions follows what the query returns.
        List<Solution> solutions = em.createQuery(
                "select s from df$Solution s " +
                        "where s.meetingDoc.id = :meetingDocId", Solution.class)
                .setParameter("meetingDocId", doc.getId())
                .setViewName(View.LOCAL)
                .getResultList();

        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(solutions)) {
            Iterator<Solution> iterator = solutions.iterator();
            while (iterator.hasNext()) {
                Solution solution = iterator.next();
                sb.append(solution.getSolution());
                if (iterator.hasNext()) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

}
