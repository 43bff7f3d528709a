/*
 * Keeps the COMMENT_ column of a meeting document's DF_DOC row filled with a numbered list of its
 * questions whenever a question is inserted, updated or deleted. Each event passes the question's
 * meeting doc to executeUpdate. That method first checks DF_SOLUTION for live solutions of the doc
 * and writes only when it finds none. getMeetingQuestionsString builds the text from the live
 * DF_MEETING_QUESTION rows. Both steps use the entity manager's connection rather than the one
 * handed to the callbacks, and SQL errors are logged, not rethrown.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.bali.db.QueryRunner;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.core.listener.AfterUpdateEntityListener;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component("thesis_MeetingQuestionEntityListener")
public class MeetingQuestionEntityListener implements AfterInsertEntityListener<MeetingQuestion>,
        AfterDeleteEntityListener<MeetingQuestion>,
        AfterUpdateEntityListener<MeetingQuestion> {

    protected Log log = LogFactory.getLog(MeetingQuestionEntityListener.class);

    @Inject
    protected Persistence persistence;

    /**
     * The row is matched by CARD_ID, so the meeting doc's id is bound as the second parameter
     * after the comment text.
     */
    protected static final String DOC_UPDATE_QUERY = "update DF_DOC set " +
            "COMMENT_ = ? where " +
            "CARD_ID = ?";

    /**
     * Rows with DELETE_TS set are excluded, so soft-deleted questions drop out of the list.
     */
    protected static final String QUESTIONS_SELECT_QUERY = "select " +
            "NUMBER_, " +
            "QUESTION " +
            "from DF_MEETING_QUESTION " +
            "where MEETING_DOC_ID = ? " +
            "and DELETE_TS IS NULL";

    /**
     * Only whether any live solution exists matters; the IDs read are used just for the emptiness
     * test in executeUpdate.
     */
    protected static final String SOLUTIONS_SELECT_QUERY = "select " +
            "ID " +
            "from DF_SOLUTION " +
            "where MEETING_DOC_ID = ? " +
            "and DELETE_TS is null";

    @Override
    public void onAfterUpdate(MeetingQuestion entity, Connection conn) {
        executeUpdate(entity.getMeetingDoc());
    }

    @Override
    public void onAfterDelete(MeetingQuestion entity, Connection conn) {
        executeUpdate(entity.getMeetingDoc());
    }

    @Override
    public void onAfterInsert(MeetingQuestion entity, Connection conn) {
        executeUpdate(entity.getMeetingDoc());
    }

    /**
     * Public because SolutionEntityListener calls it when a doc has no solution text left. With no
     * live solutions, the doc comment becomes the question list, even when that list is empty.
     * Otherwise the comment is left alone.
     */
    public void executeUpdate(MeetingDoc doc) {
        try {
            DbTypeConverter converter = persistence.getDbTypeConverter();
            Object idParam = converter.getSqlObject(doc.getId());

            QueryRunner runner = new QueryRunner();
            Set<String> solutions = runner.query(persistence.getEntityManager().getConnection(),
                    SOLUTIONS_SELECT_QUERY,
                    new Object[]{idParam},
                    rs -> {
                        Set<String> rows = new HashSet<>();
                        while (rs.next()) {
                            rows.add(rs.getString(1));
                        }
                        return rows;
                    }
            );
            if (solutions.isEmpty()) {
                Object questionsParam = converter.getSqlObject(getMeetingQuestionsString(doc));
                runner.update(persistence.getEntityManager().getConnection(),
                        DOC_UPDATE_QUERY,
                        new Object[]{questionsParam, idParam});
            }

        } catch (SQLException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public String getMeetingQuestionsString(MeetingDoc doc) {
        QueryRunner runner = new QueryRunner();
        StringBuilder questions = new StringBuilder();
        try {
            DbTypeConverter converter = persistence.getDbTypeConverter();
            Object idParam = converter.getSqlObject(doc.getId());
            // Rows are keyed by NUMBER_, so if two live questions share a number, only the one
            // read last is kept.
            Map<String, String> questionsMap = runner
                    .query(persistence.getEntityManager().getConnection(),
                            QUESTIONS_SELECT_QUERY,
                            new Object[]{idParam},
                            rs -> {
                                Map<String, String> rows = new HashMap<>();
                                while (rs.next()) {
                                    rows.put(rs.getString(1), rs.getString(2));
                                }
                                return rows;
                            });
            if (questionsMap != null && !questionsMap.isEmpty()) {
                // Every number must parse as an integer. A null or non-numeric NUMBER_ makes the
                // sort throw NumberFormatException, which the SQLException handler does not catch.
                List<String> sortedKeys = new ArrayList<>(questionsMap.keySet());
                // Numbers are read as strings and sorted as numbers, so "2" comes before "10".
                Collections.sort(sortedKeys, Comparator.comparing(Integer::valueOf));
                for (String number : sortedKeys) {
                    questions.append(number).append(". ")
                            .append(questionsMap.get(number)).append("\n");
                }
                // Drops the newline after the last entry. For {"2": "Budget", "10": "Misc"} the
                // builder holds "2. Budget\n10. Misc\n", and the method returns "2. Budget\n10.
                // Misc".
                if (questions.length() > 2)
                    questions = questions.delete(questions.length() - 1, questions.length());
            }
        } catch (SQLException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        // The result is an empty string when there are no live questions or the query failed.
        return questions.toString();
    }
}
