/*
 * Starts a workflow process on a card for the mobile client's "startProcess" action. Before
 * execution, setCardProcess saves two things in thread-local slots: the card's current process id
 * and any existing CardProc for the requested process. It then points the card at the requested
 * Proc, creating an inactive CardProc link if none existed. The callback reloads the card in a
 * transaction and asks the engine to start the process. If execution fails, rollbackCardProc reads
 * the saved slots to restore the previous process and to delete or reset the CardProc. execute
 * clears both slots in a finally block so nothing carries over to later work on the same thread.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.action.process;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.app.mobile.rest.workflow.exception.ActionExecutionException;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.springframework.context.annotation.DependsOn;

@ManagedBean(StartProcessExecutor.NAME)
@DependsOn("thesis_mobileClientActionsExecutionManager")
public class StartProcessExecutor extends ProcessActionExecutor<MobileClientProcessAction> {

    /**
     * Serves as the bean name and is the name passed to the manager when the executor registers.
     */
    public static final String NAME = "thesis_startProcessActionExecutor";

    /**
     * Id of the card's process before setCardProcess replaced it; null means the card had no
     * process, and rollback then clears the card's process.
     */
    protected ThreadLocal<UUID> cardProcIdBeforeExecutionTl = new ThreadLocal<>();
    /**
     * The CardProc that already existed for the requested process; null means setCardProcess
     * created a new one, which rollback deletes.
     */
    protected ThreadLocal<CardProc> cardProcBeforeExecution = new ThreadLocal<>();

    @PostConstruct
    public void register() {
        // The action type "startProcess" is mapped to this bean; @DependsOn makes Spring
        // initialize the manager bean first, so it exists when this runs.
        mobileClientActionsExecutionManager.registerExecutor("startProcess", NAME);
    }

    @Override
    protected void execute(final Card card, MobileClientProcessAction action) {
        // Cleanup sits in finally so the thread-local slots are cleared whether the inherited
        // execution succeeds or throws.
        try {
            super.execute(card, action);
        } finally {
            cardProcIdBeforeExecutionTl.remove();
            cardProcBeforeExecution.remove();
        }
    }

    @Override
    protected ProcessActionCallback getProcessActionCallback(final Card card, MobileClientProcessAction action) {
        return new ProcessActionCallback() {
            @Override
            public void executeProcessAction(HandlerExecutionVariables handlerExecutionVariables) {
                // Reloads the card by id inside the transaction so the engine starts the process
                // on an instance loaded there. The initial process variables set on the incoming
                // card are copied onto the reloaded card. If the card no longer exists, no process
                // is started but the transaction is still committed.
                Transaction tx = persistence.getTransaction();
                try {
                    EntityManager em = persistence.getEntityManager();
                    Card reloaded = em.find(Card.class, card.getId());
                    if (reloaded != null) {
                        reloaded.setInitialProcessVariables(card.getInitialProcessVariables());
                        wfEngineAPI.startProcess(reloaded);
                    }
                    tx.commit();
                } finally {
                    tx.end();
                }
            }

            @Override
            public void handlerExecutionChainFailed(HandlerExecutionVariables handlerExecutionVariables) {
                // Any failure of the handler chain is reported as an unresolvable conflict
                // carrying the handler's message.
                throw new UnresolvableConflictException(handlerExecutionVariables.getMessage());
            }
        };
    }

    @Override
    protected void beforeActionExecution(Card card, MobileClientProcessAction action) {
        setCardProcess(card, action.getProcessId());
    }

    @Override
    protected void onExecutionException(Card card, MobileClientProcessAction action, Exception e) {
        // Rollback is driven by the card id and the action, not by the passed card instance.
        rollbackCardProc(card.getId(), action);
    }

    protected void rollbackCardProc(final UUID cardId, final MobileClientProcessAction action) {
        // Runs in a separate transaction created by createTransaction, and reloads the card by id
        // there.
        persistence.createTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                Card card = em.find(Card.class, cardId);
                if (card != null) {
                    UUID prevProcId = cardProcIdBeforeExecutionTl.get();
                    if (prevProcId != null) {
                        Proc prevProc = em.find(Proc.class, prevProcId);
                        card.setProc(prevProc);
                    } else {
                        card.setProc(null);
                    }

                    // The CardProc is found again through the action's process id; if that Proc no
                    // longer exists, the link is left untouched.
                    Proc currentProcess = em.find(Proc.class, action.getProcessId());
                    if (currentProcess != null) {
                        CardProc cardProc = findCardProc(card, currentProcess);
                        if (cardProc != null) {
                            CardProc prevCardProc = cardProcBeforeExecution.get();
                            // A null saved CardProc means the link was created during this
                            // execution, so it is removed. Otherwise the engine process id is
                            // cleared, the link is deactivated, and its start count and state are
                            // copied back from the saved instance.
                            if (prevCardProc == null) {
                                em.remove((Entity) cardProc);
                            } else {
                                cardProc.setJbpmProcessId(null);
                                cardProc.setActive(false);
                                cardProc.setStartCount(prevCardProc.getStartCount());
                                cardProc.setState(prevCardProc.getState());
                            }
                        }
                    }
                }
            }
        });
    }

    protected void setCardProcess(Card card, UUID processId) {
        // Must run before card.setProc below overwrites the process, or rollback would lose the
        // original id.
        cardProcIdBeforeExecutionTl.set(card.getProc() == null ? null : card.getProc().getId());

        EntityManager em = persistence.getEntityManager();
        Proc proc = em.find(Proc.class, processId);

        if (proc == null) {
            // An unknown process id fails with the "409" code before anything is changed.
            throw new ActionExecutionException("ProcessAction.processNotFound", "409");
        }

        CardProc cardProc = findCardProc(card, proc);
        // Saved before the creation below, so a null here records that this call made the link.
        cardProcBeforeExecution.set(cardProc);

        if (cardProc == null) {
            cardProc = metadata.create(CardProc.class);
            cardProc.setCard(card);
            cardProc.setProc(proc);
            cardProc.setActive(false);
            List<CardProc> cardProcs = card.getProcs();
            // The procs list may be null on a card that has none yet, so it is created before
            // adding.
            if (cardProcs == null) {
                cardProcs = new ArrayList<>();
                card.setProcs(cardProcs);
            }
            cardProcs.add(cardProc);
            em.persist((Entity) cardProc);
        }

        card.setProc(proc);
    }

    protected CardProc findCardProc(Card card, Proc process) {
        EntityManager em = persistence.getEntityManager();
        // Returns the card's link to the given process, or null when there is none, as every
        // caller checks.
        return em.createQuery("select cp from wf$CardProc cp " +
                "where cp.card.id = :cardId " +
                "and cp.proc.id = :procId", CardProc.class)
                .setParameter("cardId", card.getId())
                .setParameter("procId", process.getId())
                .getFirstResult();
    }

    @Override
    protected void checkForUnresolvableModification(Card card, MobileClientProcessAction action) {
        // A card that already has an engine process id cannot have another process started, so the
        // action is rejected.
        if (card.getJbpmProcessId() != null) {
            throw new UnresolvableConflictException(getMsg("ProcessAction.processAlreadyStarted"));
        }
    }
}
