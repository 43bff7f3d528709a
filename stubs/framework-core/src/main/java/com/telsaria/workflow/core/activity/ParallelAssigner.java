/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.activity;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.workflow.core.entity.Assignment;
import org.jbpm.api.activity.ActivityExecution;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An {@link Assigner} whose holders act at once (the design's parallel assignment and endorsement modules). A
 * finished assignment ends the state at once with its outcome where the state finishes by a single user or the
 * outcome is one of {@link #getStatusesToFinish() statusesToFinish}; the open assignments of the state are then
 * finished too. Otherwise the state waits for the others; once none is open, it takes the first outcome of the
 * iteration that is a transition of the state other than {@link #getSuccessTransition() successTransition} (not, e.g.,
 * a reassigned assignment's), or else the success transition.
 */
public class ParallelAssigner extends Assigner {

    protected String successTransition;

    protected Boolean finishBySingleUser;

    protected String statusesToFinish;

    public String getSuccessTransition() {
        return successTransition;
    }

    public void setSuccessTransition(String successTransition) {
        this.successTransition = successTransition;
    }

    public Boolean getFinishBySingleUser() {
        return finishBySingleUser;
    }

    public void setFinishBySingleUser(Boolean finishBySingleUser) {
        this.finishBySingleUser = finishBySingleUser;
    }

    /** Outcomes that end the state at once, separated by commas. */
    public String getStatusesToFinish() {
        return statusesToFinish;
    }

    public void setStatusesToFinish(String statusesToFinish) {
        this.statusesToFinish = statusesToFinish;
    }

    @Override
    public void signal(ActivityExecution execution, String signalName, Map<String, ?> parameters) throws Exception {
        Object finished = parameters != null ? parameters.get("assignment") : null;
        if (timersFactory != null && finished instanceof Assignment && ((Assignment) finished).getId() != null)
            timersFactory.removeTimers(execution, (Assignment) finished);
        Persistence persistence = AppBeans.get(Persistence.NAME);
        EntityManager em = persistence.getEntityManager();
        em.flush();
        List<Assignment> assignments = em.createQuery(
                "select a from wf$Assignment a where a.jbpmProcessId = :process and a.name = :name"
                        + " and a.iteration = (select max(b.iteration) from wf$Assignment b"
                        + " where b.jbpmProcessId = :process and b.name = :name) order by a.finished", Assignment.class)
                .setParameter("process", execution.getProcessInstance().getId())
                .setParameter("name", execution.getActivityName())
                .getResultList();
        boolean finishNow = Boolean.TRUE.equals(finishBySingleUser) || successTransition == null
                || (statusesToFinish != null && signalName != null && Arrays.asList(statusesToFinish.split(",")).contains(signalName));
        if (finishNow) {
            for (Assignment assignment : assignments) {
                if (assignment.getFinished() == null) {
                    assignment.setFinished(AppBeans.<TimeSource>get(TimeSource.NAME).currentTimestamp());
                    if (timersFactory != null)
                        timersFactory.removeTimers(execution, assignment);
                }
            }
            execution.take(signalName);
            return;
        }
        String outcome = successTransition;
        for (Assignment assignment : assignments) {
            if (assignment.getFinished() == null) {
                execution.waitForSignal();
                return;
            }
            if (outcome.equals(successTransition) && assignment.getOutcome() != null && !successTransition.equals(assignment.getOutcome())
                    && execution.getActivity().getOutgoingTransition(assignment.getOutcome()) != null)
                outcome = assignment.getOutcome();
        }
        execution.take(outcome);
    }
}
