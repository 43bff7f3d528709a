/* Stand-in for the framework (workflow core tier's process service), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.global.AssignmentInfo;
import org.jbpm.api.ProcessInstance;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * {@link WfService} of the middleware: each call works in a transaction on the card as stored (the client's copy
 * gives the id and the initial process variables) and hands the process work to the {@link WfEngineAPI} and the
 * {@link WfWorkerAPI}.
 */
@Component(WfService.NAME)
public class WfServiceBean implements WfService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineAPI wfEngine;

    @Inject
    protected WfWorkerAPI wfWorker;

    @Inject
    protected UserSessionSource userSessionSource;

    /** The stored card of the client's copy (the copy itself when it has no row). */
    protected Card reload(EntityManager em, Card card) {
        Card reloaded = em.find(Card.class, card.getId());
        return reloaded != null ? reloaded : card;
    }

    /** The open assignments of the current (or substituted) user on the card, with the transitions each offers. */
    @Override
    public Set<AssignmentInfo> getAssignmentInfos(Card card) {
        return persistence.callInTransaction(em -> {
            Card reloaded = reload(em, card);
            List<Assignment> assignments = wfEngine.getUserAssignments(
                    userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getId(), reloaded);
            Set<AssignmentInfo> infos = new LinkedHashSet<>();
            for (Assignment assignment : assignments)
                infos.add(wfWorker.getAssignmentInfo(assignment, reloaded.getJbpmProcessId()));
            return infos;
        });
    }

    @Override
    public boolean processStarted(Card card) {
        return persistence.callInTransaction(em -> {
            String jbpmProcessId = reload(em, card).getJbpmProcessId();
            ProcessInstance instance = jbpmProcessId != null
                    ? wfEngine.getProcessEngine().getExecutionService().findProcessInstanceById(jbpmProcessId) : null;
            return instance != null && !instance.isEnded();
        });
    }

    @Override
    public Map<String, Object> getProcessVariables(Card card) {
        return persistence.callInTransaction(em -> wfWorker.getProcessVariables(reload(em, card)));
    }

    @Override
    public void startProcess(Card card) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Card reloaded = reload(em, card);
            if (reloaded != card)
                reloaded.setInitialProcessVariables(card.getInitialProcessVariables());
            wfEngine.startProcess(reloaded);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void cancelProcess(Card card) {
        persistence.runInTransaction(em -> wfEngine.cancelProcess(reload(em, card)));
    }

    @Override
    public boolean isCurrentUserInProcRole(Card card, String roleCode) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return persistence.callInTransaction(em -> !em.createQuery(
                "select cr.id from wf$CardRole cr where cr.card.id = :cardId and cr.code = :code and cr.user.id = :userId")
                .setParameter("cardId", card.getId())
                .setParameter("code", roleCode)
                .setParameter("userId", user.getId())
                .getResultList().isEmpty());
    }

    /** Removes the user's notifications of the card; how many there were. */
    @Override
    public int deleteNotifications(Card card, User user) {
        return persistence.callInTransaction(em -> {
            List<CardInfo> infos = em.createQuery(
                    "select ci from wf$CardInfo ci where ci.card.id = :cardId and ci.user.id = :userId", CardInfo.class)
                    .setParameter("cardId", card.getId())
                    .setParameter("userId", user.getId())
                    .getResultList();
            for (CardInfo info : infos)
                em.remove(info);
            return infos.size();
        });
    }

    @Override
    public void deleteNotification(CardInfo cardInfo, User user) {
        persistence.runInTransaction(em -> {
            CardInfo info = em.find(CardInfo.class, cardInfo.getId());
            if (info != null && info.getUser() != null && info.getUser().getId().equals(user.getId()))
                em.remove(info);
        });
    }

    @Override
    public void finishAssignment(UUID assignmentId, String outcome, String comment) {
        finishAssignment(assignmentId, outcome, comment, null);
    }

    /** Finishes the assignment, which keeps the subprocess card a form made (or null); that card's process starts after. */
    @Override
    public void finishAssignment(UUID assignmentId, String outcome, String comment, Card subProcCard) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Assignment assignment = em.find(Assignment.class, assignmentId);
            if (assignment == null)
                throw new IllegalArgumentException("Assignment not found: " + assignmentId);
            if (subProcCard != null)
                assignment.setSubProcCard(reload(em, subProcCard));
            assignment.setFinishedByUser(userSessionSource.getUserSession().getUser());
            wfEngine.finishAssignment(assignmentId, outcome, comment);
            tx.commit();
        } finally {
            tx.end();
        }
        if (subProcCard != null)
            startProcess(subProcCard);
    }

    @Override
    public void setProcessVariables(Card card, Map<String, Object> variables) {
        persistence.runInTransaction(em -> wfWorker.setProcessVariables(reload(em, card), variables));
    }

    /** Removes a subprocess card that a cancelled form had made. */
    @Override
    public void removeSubProcCard(Card card) {
        persistence.runInTransaction(em -> {
            Card stored = em.find(Card.class, card.getId());
            if (stored != null)
                em.remove(stored);
        });
    }
}
