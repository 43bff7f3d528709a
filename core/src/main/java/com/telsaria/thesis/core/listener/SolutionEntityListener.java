/*
 * After a solution is inserted, updated or deleted, rewrites the meeting doc's COMMENT_ in DF_DOC
 * with the text of its live solutions, one per line. When no solution text remains, it hands the
 * doc to MeetingQuestionEntityListener.executeUpdate, which writes the numbered question list if
 * it finds no live solution. So the comment shows solutions when there are any and questions
 * otherwise. Before a delete, the solution's task is detached from the meeting doc. SQL errors are
 * logged and swallowed.
 */
package com.telsaria.thesis.core.listener;

import com.google.common.collect.Lists;
import com.telsaria.bali.db.QueryRunner;
import com.telsaria.bali.db.ResultSetHandler;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.listener.AfterDeleteEntityListener;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.core.listener.AfterUpdateEntityListener;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Listener для {@link Solution}
 * При удалении решения, задачи, созданные по нему, не удаляются,
 * но parentCard на них перестает указывать на документ совещания, если она указана
 *
 */
@Component("thesis_SolutionEntityListener")
public class SolutionEntityListener
        implements BeforeDeleteEntityListener<Solution>,
        AfterInsertEntityListener<Solution>,
        AfterDeleteEntityListener<Solution>,
        AfterUpdateEntityListener<Solution> {

    protected Log log = LogFactory.getLog(SolutionEntityListener.class);

    @Inject
    protected Persistence persistence;
    /**
     * Used as the fallback writer when no solution text remains.
     */
    @Inject
    protected MeetingQuestionEntityListener questionListener;

    protected static final String DOC_UPDATE_QUERY = "update DF_DOC set " +
            "COMMENT_ = ? where " +
            "CARD_ID = ?";

    /**
     * Reads the SOLUTION text of non-deleted solutions. The order is whatever the database
     * returns, since there is no ORDER BY.
     */
    protected static final String SOLUTIONS_SELECT_QUERY = " SELECT df_solution.solution " +
            " FROM df_solution " +
            " WHERE df_solution.meeting_doc_id = ? " +
            " AND df_solution.delete_ts IS NULL ";

    @Override
    public void onBeforeDelete(Solution entity, EntityManager em) {
        // The task change goes through this transaction, which is committed in the finally block,
        // so the commit runs even when reload or merge throws.
        Transaction tx = persistence.getTransaction();
        try {
            if (entity.getTask() != null) {
                Task task = em.reload(entity.getTask(), "edit");
                // Reload may return null, which is checked here. The parent card is cleared only
                // when the task points at this solution's meeting doc; a task linked elsewhere
                // keeps its parent.
                if (task != null && entity.getMeetingDoc().equals(task.getParentCard())) {
                    task.setParentCard(null);
                    em.merge(task);
                }
            }
        } finally {
            tx.commit();
        }
    }

    @Override
    public void onAfterDelete(Solution entity, Connection connection) {
        executeUpdate(entity.getMeetingDoc());
    }

    @Override
    public void onAfterInsert(Solution entity, Connection connection) {
        executeUpdate(entity.getMeetingDoc());
    }

    @Override
    public void onAfterUpdate(Solution entity, Connection connection) {
        executeUpdate(entity.getMeetingDoc());
    }

    /**
     * Suppose the last solution is deleted. getSolutionsString returns null, isNotBlank fails, and
     * the question listener writes the question list if it also finds no live solution.
     */
    protected void executeUpdate(MeetingDoc doc) {
        try {
            DbTypeConverter converter = persistence.getDbTypeConverter();
            String solutions = getSolutionsString(doc);
            if (StringUtils.isNotBlank(solutions)) {
                Object solutionsParam = converter.getSqlObject(getSolutionsString(doc));
                Object idParam = converter.getSqlObject(doc.getId());
                QueryRunner runner = new QueryRunner();
                runner.update(persistence.getEntityManager().getConnection(),
                        DOC_UPDATE_QUERY,
                        new Object[]{solutionsParam, idParam});
            } else {
                questionListener.executeUpdate(doc);
            }
        } catch (SQLException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Returns null when there are no rows and an empty string when the query fails. Otherwise it
     * returns the texts joined by newlines, with no trailing newline.
     */
    protected String getSolutionsString(MeetingDoc doc) {
        QueryRunner runner = new QueryRunner();
        StringBuilder solutions = new StringBuilder();
        try {
            DbTypeConverter converter = persistence.getDbTypeConverter();
            Object idParam = converter.getSqlObject(doc.getId());
            List<String> solutionsList = runner
                    .query(persistence.getEntityManager().getConnection(),
                            SOLUTIONS_SELECT_QUERY,
                            new Object[]{idParam},
                            new ResultSetHandler<List<String>>() {
                                @Override
                                public List<String> handle(ResultSet rs) throws SQLException {
                                    List<String> rows = Lists.newArrayList();
                                    while (rs.next()) {
                                        rows.add(rs.getString(1));
                                    }
                                    return rows;
                                }
                            });
            if (solutionsList == null || solutionsList.isEmpty()) {
                return null;
            }
            // Every entry except the last gets a newline, and the last is appended after the loop,
            // so ["A", "B", "C"] becomes "A\nB\nC".
            for (int i = 0; i < solutionsList.size() - 1; i++) {
                String solution = solutionsList.get(i);
                solutions.append(solution)
                        .append("\n");
            }
            String solution = solutionsList.get(solutionsList.size() - 1);
            solutions.append(solution);
        } catch (SQLException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return solutions.toString();
    }
}
