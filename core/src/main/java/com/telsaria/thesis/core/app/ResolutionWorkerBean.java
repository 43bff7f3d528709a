/*
 * Keeps the link records between a parent card waiting in a resolution step and the sub-cards
 * created from it, and resumes the parent's jBPM process when the resolution is done.
 * createResolutionWaitingComplete stores one link per sub-card in a transaction of its own.
 * clearResolutionCreatedCardInfo and reassignResolutionCreatedCardInfo both find their links
 * through the private lookup by parent card. finishResolution may write a resolution text onto a
 * Doc card and merge it before it signals the process execution whose id is the card's jbpm
 * process id.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.inject.Inject;

import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.stereotype.Component;

@Component(ResolutionWorker.NAME)
public class ResolutionWorkerBean implements ResolutionWorker {
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected Messages messages;

    /**
     * Joins the current transaction or starts one. Links are deactivated rather than deleted.
     */
    @Override
    public void clearResolutionCreatedCardInfo(Card card) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            for (ResolutionWaitingComplete resolutionWaitingComplete : getResolutionWaitingCompletes(card)) {
                resolutionWaitingComplete.setActive(false);
                em.merge(resolutionWaitingComplete);
            }
            // Commit is reached only after every link has been merged, so a failing merge leaves
            // by exception and end in finally runs without a commit.
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Changes only the loaded instances: this method opens no transaction and calls no merge, so
     * storing the new assignment is left to the caller's persistence context.
     */
    @Override
    public void reassignResolutionCreatedCardInfo(Card card, Assignment newAssignment) {
        for (ResolutionWaitingComplete waitingComplete : getResolutionWaitingCompletes(card)) {
            // Links already marked deleted are skipped, so a removed instance is never modified.
            if (!PersistenceHelper.isDeleted(waitingComplete)) {
                waitingComplete.setResolutionAssignment(newAssignment);
            }
        }
    }

    /**
     * Binds the card entity itself to a parameter compared with an id.
     */
    private List<ResolutionWaitingComplete> getResolutionWaitingCompletes(Card card) {
        return persistence.getEntityManager()
                .createQuery("select rcc from df$ResolutionWaitingComplete rcc " +
                        "   where rcc.parentCard.id = ?1", ResolutionWaitingComplete.class)
                .setParameter(1, card)
                .getResultList();
    }

    /**
     * Resumes the card's process only when its execution still exists. Otherwise this does
     * nothing.
     */
    @Override
    public void finishResolution(Card card) {
        ExecutionService es = wfEngineAPI.getProcessEngine().getExecutionService();
        // findExecutionById returns null when no execution has that id, and the check below uses
        // that to skip the signal.
        Execution waitedExecution = es.findExecutionById(card.getJbpmProcessId());
        if (waitedExecution != null) {
            // In jBPM the second argument names the transition the waiting execution takes, so it
            // must match one in the process definition.
            es.signalExecutionById(waitedExecution.getId(), "continueSignalToResolution");
        }
    }

    /**
     * The resolution text is written only for Doc cards in the "Resolution" state. The process is
     * signalled in every case.
     */
    @Override
    public void finishResolution(Card card, Class createdCardClass) {
        EntityManager em = persistence.getEntityManager();
        // Example: with the card in state "Resolution" and createdCardClass a Task type, the
        // message "createdTask" is stored. For a class outside the four handled types, the
        // resolution is set to null.
        if (WfUtils.isCardInState(card, "Resolution")
                && card instanceof Doc) {
            ((Doc) card).setResolution(getResolutionText(createdCardClass));
            // The merge joins whatever transaction the caller has open, because this method starts
            // none.
            em.merge(card);
        }
        finishResolution(card);
    }

    @Override
    public ResolutionWaitingComplete createResolutionWaitingComplete(Card card, Assignment activeAssignment,
                                                                     Assignment assignment, Card subCard) {
        ResolutionWaitingComplete resolutionWaitingComplete = null;
        // createTransaction always starts a new transaction, so the link is committed on its own,
        // apart from any transaction of the caller.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query query = em.createQuery("select c from wf$Card c where c.id = :id");
            query.setParameter("id", subCard.getId());
            // Reloads the sub-card with a partial view that holds only its description, so the
            // link references a managed instance.
            query.setView(new View(Card.class, true).addProperty("description").setLoadPartialEntities(true));
            // Throws if the sub-card is not found in the database.
            Card reloadedSubCard = (Card) query.getSingleResult();

            resolutionWaitingComplete = metadata.create(ResolutionWaitingComplete.class);
            resolutionWaitingComplete.setSubCard(reloadedSubCard);
            resolutionWaitingComplete.setParentCard(card);
            resolutionWaitingComplete.setResolutionAssignment(activeAssignment);
            resolutionWaitingComplete.setSubCardCreatedAssignment(assignment);
            // The link is persisted with four references: the reloaded sub-card, the parent card,
            // the resolution assignment and the assignment that created the sub-card.
            em.persist(resolutionWaitingComplete);
            tx.commit();
        } finally {
            tx.end();
        }
        // Reached only after a successful commit, so the initial null is never returned, and a
        // failure leaves by exception instead.
        return resolutionWaitingComplete;
    }

    /**
     * Subclass checks run in order, so the first matching type decides the text. A null class or
     * an unknown type gives null.
     */
    protected String getResolutionText(Class createdCardClass) {
        if (createdCardClass != null) {
            if (Task.class.isAssignableFrom(createdCardClass)) {
                return messages.getMessage("com.telsaria.thesis.core.global", "createdTask");
            }
            if (SimpleDoc.class.isAssignableFrom(createdCardClass)) {
                return messages.getMessage("com.telsaria.thesis.core.global", "createdDoc");
            }
            if (Contract.class.isAssignableFrom(createdCardClass)) {
                return messages.getMessage("com.telsaria.thesis.core.global", "createdContract");
            }
            if (TaskGroup.class.isAssignableFrom(createdCardClass)) {
                return messages.getMessage("com.telsaria.thesis.core.global", "createdTaskGroup");
            }
        }

        // Reached for a null class, or for one that none of the four checks above match.
        return null;
    }
}
