/*
 * After the transaction commits, adds a process comment to an assignment's card. This happens only
 * when the assignment has an outcome and either a non-blank comment or the DelayedStart name. Each
 * qualifying assignment is registered once per transaction through the superclass cache. The
 * comment is then created in a new transaction: the assignment is reloaded, its card's state is
 * checked, and its data is passed to a prototype comment creator. A per-thread switch lets callers
 * turn this off for their own thread.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.app.CardCommentWorker;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.core.enums.CardCommentType;
import com.telsaria.thesis.core.global.cardcommentcreator.AssignmentCardCommentCreator;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(CreateCommentByAssignmentEntityListener.NAME)
public class CreateCommentByAssignmentEntityListener extends OncePerTransactionEntityListener<Assignment>
        implements BeforeUpdateEntityListener<Assignment>, BeforeInsertEntityListener<Assignment> {

    public static final String NAME = "thesis_AssignmentEntityListener";

    @Inject
    protected CardCommentWorker cardCommentWorker;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Messages messages;

    /**
     * An unset value (null) and true both mean enabled; only an explicit false disables. The value
     * stays on the thread until it is set again.
     */
    protected ThreadLocal<Boolean> commentCreatingSwitchedOn = new ThreadLocal<>();

    public void processCommentCreatingForCurrentThread(boolean enabled) {
        commentCreatingSwitchedOn.set(enabled);
    }

    public boolean isEnabled() {
        return !Boolean.FALSE.equals(commentCreatingSwitchedOn.get());
    }

    protected boolean isExcludeState(Card card) {
        // A card whose trimmed state is empty also gets no comment.
        return StringUtils.isEmpty(WfUtils.trimState(card))
                || WfUtils.isCardInStateList(card, new String[]{"Canceled"}); // Для карточки в состоянии "Отмена" сообщения не создаем
    }

    public void onBeforeUpdate(Assignment entity, EntityManager em) {
        if (!isEnabled()) return;

        // addEntityToCache is checked last, so only assignments that pass the other tests are
        // registered. If it returns false, no callback is added.
        if ((isDelayedStartAssignment(entity) || isCommentNotEmpty(entity))
                && StringUtils.isNotBlank(entity.getLocOutcomeResult())
                && addEntityToCache(entity))
        {

            TransactionCallbacks.addAfterCommitCompleteCallback(() ->
                persistence.createTransaction().execute((Transaction.Runnable) entityManager -> {

                    // Reloaded by id with the browse view in a new transaction after commit. If
                    // the assignment no longer exists, nothing is written.
                    Assignment assignment = entityManager.find(Assignment.class, entity.getId(),
                            new String[]{"browse"});

                    if (assignment != null && !isExcludeState(assignment.getCard())) {
                        cardCommentWorker.persistCardComment(createCardComment(assignment));
                    }
                })
            );
        }
    }

    protected boolean isDelayedStartAssignment(Assignment entity) {
        return "DelayedStart".equals(entity.getName());
    }

    public void onBeforeInsert(Assignment entity, EntityManager em) {
        if (!isEnabled()) return;

        onBeforeUpdate(entity, em);
    }

    protected TsCardComment createCardComment(Assignment entity) {
        AssignmentCardCommentCreator cardCommentCreator =
                (AssignmentCardCommentCreator) AppBeans.getPrototype(AssignmentCardCommentCreator.NAME,
                        getAssignmentCardCommentAttributes(entity));

        return cardCommentCreator.createCardComment();
    }

    /**
     * Bundles the card, the PROCESS type, the assignment's comment text and the assignment itself
     * as the creator bean's parameters. The comment can be blank for a DelayedStart assignment.
     */
    protected Map<String, Object> getAssignmentCardCommentAttributes(Assignment entity) {
        Map<String, Object> params = new HashMap<>();
        params.put(AssignmentCardCommentCreator.CARD_PARAM, entity.getCard());
        params.put(AssignmentCardCommentCreator.CARD_COMMENT_TYPE_PARAM, CardCommentType.PROCESS);
        params.put(AssignmentCardCommentCreator.COMMENT_PARAM, entity.getComment());
        params.put(AssignmentCardCommentCreator.ASSIGNMENT_PARAM, entity);
        return params;
    }

    protected boolean isCommentNotEmpty(Assignment entity) {
        return StringUtils.isNotBlank(entity.getComment());
    }
}
