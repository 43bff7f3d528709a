/*
 * Runs meeting-document queries and starts the workflow processes of the tasks attached to a
 * meeting's solutions. Each method works in its own transaction. The readers commit before
 * returning, end the transaction in finally, and use views that load only the attributes listed.
 * startTaskProcess passes the solutions and the meeting to the started processes through
 * thread-local storage, not through arguments.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class MeetingDocWorkerBean implements MeetingDocWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected ViewRepository viewRepository;


    @Override
    public void startTaskProcess(MeetingDoc meetingDoc, @Nullable Collection<Task> excludedTasks, @Nullable Map<String, Object> initialProcessVariables) {
        // The whole collection and start loop runs inside one transaction, so every startProcess
        // call shares it.
        persistence.getTransaction().execute((Transaction.Runnable) em -> {
            List<Task> solutionTasks = new ArrayList<>();
            List<Solution> solutions = new ArrayList<>();
            // Every solution is collected, but only those with a task lead to a process being
            // started.
            for (Solution solution : meetingDoc.getSolutions()) {
                solutions.add(solution);
                if (solution.getTask() != null)
                    solutionTasks.add(solution.getTask());
            }
            // Store data in thread context for use in the task's process
            ThreadSensitive.Distributor paramBuilder = AppBeans.get("thesis_NotificationParamBuilder");
            // Stored before any startProcess call, so the started processes can read the solutions
            // and the meeting from this thread.
            paramBuilder.storeThreadLocal("solutions", solutions);
            paramBuilder.storeThreadLocal("meetingDocParam", meetingDoc);
            for (Task task : solutionTasks) { // skip excluded tasks
                // Excluded tasks are matched with contains, which relies on Task equality. A null
                // collection excludes nothing.
                if (excludedTasks == null || !excludedTasks.contains(task)) {
                    // The same variables map is set on every task that is started.
                    if (initialProcessVariables != null)
                        task.setInitialProcessVariables(initialProcessVariables);
                    wfEngineAPI.startProcess(task);
                }
            }
        });
    }

    @Override
    public MeetingDoc getMeetingDocBy(Task task) {
        // Finds a meeting that has a solution pointing at the task. If several meetings match,
        // only the first result is returned.
        return (MeetingDoc) persistence.createTransaction().execute((Transaction.Callable) em ->
                em.createQuery("select md from df$MeetingDoc md join md.solutions s " +
                        "   where s.task.id = :task", MeetingDoc.class)
                        .setParameter("task", task)
                        .getFirstResult()
        );
    }

    @Override
    public List<Task> getTasksBy(MeetingDoc meetingDoc) {
        Transaction tx = persistence.createTransaction();
        try {
            // Tasks are reached through this meeting's solutions and ordered by task number. The
            // ad-hoc view loads only taskName, num and roles (with the card-edit view), and
            // partial loading leaves all other attributes unloaded.
            List<Task> tasks = persistence.getEntityManager().createQuery(
                    "select t from tm$Task t join df$Solution s " +
                            "   where s.meetingDoc.id = :meetingDoc " +
                            "   and s.task = t " +
                            "order by t.num", Task.class)
                    .setView(new View(Task.class)
                            .addProperty("taskName")
                            .addProperty("num")
                            .addProperty("roles", metadata.getViewRepository().getView(CardRole.class, "card-edit"))
                            .setLoadPartialEntities(true))
                    .setParameter("meetingDoc", meetingDoc).getResultList();
            tx.commit();
            return tasks;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<Solution> getSolutionsBy(MeetingDoc meetingDoc) {
        Transaction tx = persistence.createTransaction();
        try {
            // The repository's browse view is marked for partial loading before the query uses it.
            View view = viewRepository.getView(Solution.class, "browse");
            view.setLoadPartialEntities(true);
            // The inner join on question drops solutions that have no question. The rest are
            // ordered by question number.
            List<Solution> solutions = persistence.getEntityManager().createQuery(
                    "select s from df$Solution s join s.question q " +
                            "  where s.meetingDoc.id = :meetingDoc " +
                            "order by q.number", Solution.class)
                    .setParameter("meetingDoc", meetingDoc)
                    .setView(view)
                    .getResultList();
            tx.commit();
            return solutions;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<MeetingQuestion> getQuestionsBy(MeetingDoc meetingDoc) {
        Transaction tx = persistence.createTransaction();
        try {
            View view = viewRepository.getView(MeetingQuestion.class, "edit");
            view.setLoadPartialEntities(true);
            EntityManager em = persistence.getEntityManager();
            // Questions of the meeting are ordered by their number and loaded with the edit view.
            List<MeetingQuestion> meetingQuestions = em.createQuery(
                    "select a from df$MeetingQuestion a " +
                            "   where a.meetingDoc.id = :meetingDoc " +
                            "order by a.number", MeetingQuestion.class)
                    .setParameter("meetingDoc", meetingDoc)
                    .setView(view)
                    .getResultList();
            tx.commit();
            return meetingQuestions;
        } finally {
            tx.end();
        }
    }
}
