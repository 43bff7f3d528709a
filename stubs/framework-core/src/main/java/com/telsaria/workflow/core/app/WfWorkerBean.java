/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.activity.Assigner;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.core.timer.GenericAssignmentTimersFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.jpdl.internal.model.JpdlProcessDefinition;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;

import javax.inject.Inject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** {@link WfWorkerAPI} over the process engine and the card roles. */
@org.springframework.stereotype.Component(WfWorkerAPI.NAME)
public class WfWorkerBean implements WfWorkerAPI {

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngine;

    @Override
    public Map<String, Object> getProcessVariables(Card card) {
        if (card.getJbpmProcessId() == null)
            return new HashMap<>();
        ExecutionService es = wfEngine.getProcessEngine().getExecutionService();
        Set<String> names = es.getVariableNames(card.getJbpmProcessId());
        return new HashMap<>(es.getVariables(card.getJbpmProcessId(), names));
    }

    @Override
    public void setProcessVariables(Card card, Map<String, Object> variables) {
        if (card.getJbpmProcessId() == null)
            throw new IllegalStateException("The card has no running process");
        wfEngine.getProcessEngine().getExecutionService().setVariables(card.getJbpmProcessId(), variables);
    }

    @Override
    public List<User> getProcessActors(Card card, String procCode, String roleCode) {
        return persistence.getEntityManager().createQuery(
                "select distinct cr.user from wf$CardRole cr where cr.card.id = :cardId and cr.procRole.proc.code = :procCode "
                        + "and cr.procRole.code = :roleCode", User.class)
                .setParameter("cardId", card.getId())
                .setParameter("procCode", procCode)
                .setParameter("roleCode", roleCode)
                .getResultList();
    }

    @Override
    public AssignmentInfo getAssignmentInfo(Assignment assignment, String jbpmProcessId) {
        AssignmentInfo info = new AssignmentInfo(assignment);
        // the actions: "<activity>.<transition>" for each named transition out of the assignment's activity but those its timers take
        String processId = assignment.getJbpmProcessId() != null ? assignment.getJbpmProcessId() : jbpmProcessId;
        Execution execution = processId != null
                ? wfEngine.getProcessEngine().getExecutionService().findExecutionById(processId) : null;
        ProcessDefinition definition = execution != null ? wfEngine.getProcessEngine().getRepositoryService()
                .createProcessDefinitionQuery().processDefinitionId(execution.getProcessDefinitionId()).uniqueResult() : null;
        ActivityImpl activity = definition instanceof JpdlProcessDefinition
                ? ((JpdlProcessDefinition) definition).findActivity(assignment.getName()) : null;
        if (activity != null) {
            GenericAssignmentTimersFactory timers = activity.getActivityBehaviour() instanceof Assigner
                    ? ((Assigner) activity.getActivityBehaviour()).getTimersFactory() : null;
            for (TransitionImpl transition : activity.getOutgoingTransitions()) {
                if (transition.getName() != null && (timers == null || !timers.takesTransition(transition.getName())))
                    info.getActions().add(assignment.getName() + "." + transition.getName());
            }
        }
        return info;
    }

    /** The info of the assignment in the card's process. */
    public AssignmentInfo getAssignmentInfo(Assignment assignment, String jbpmProcessId, Card card) {
        return getAssignmentInfo(assignment, jbpmProcessId);
    }

    @Override
    public void deleteNotifications(Card card, User user) {
        persistence.getEntityManager().createQuery(
                "delete from wf$CardInfo ci where ci.card.id = :cardId and ci.user.id = :userId")
                .setParameter("cardId", card.getId())
                .setParameter("userId", user.getId())
                .executeUpdate();
    }
}
