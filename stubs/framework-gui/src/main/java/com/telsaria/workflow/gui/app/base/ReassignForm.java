/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.workflow.core.app.WfAssignmentService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.global.ReassignInfo;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The form that changes who fills the roles of a card's current state: the card ("card"), the card
 * of the process ("procContextCard") and what may change ("reassignmentInfo") come as parameters;
 * the roles are edited in "cardRolesFrame"; on commit they are saved and the state's assignments go
 * to the new roles' users.
 */
public class ReassignForm extends AbstractForm {

    @Inject
    protected Datasource<Card> cardDs;
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected TextArea commentText;
    @Inject
    protected Metadata metadata;
    @Inject
    protected WfAssignmentService assignmentEngine;

    protected Card card;
    protected Card procContextCard;
    protected ReassignInfo reassignmentInfo;
    protected CardRolesFrame cardRolesFrame;
    protected CardRolesFrame.CardProcRolesDatasource tmpCardRolesDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        card = (Card) params.get("card");
        procContextCard = params.get("procContextCard") != null ? (Card) params.get("procContextCard") : card;
        reassignmentInfo = (ReassignInfo) params.get("reassignmentInfo");
        if (cardDs != null && card != null) {
            cardDs.setItem(card);
        }
        cardRolesFrame = (CardRolesFrame) getComponent("cardRolesFrame");
        if (commentText != null && reassignmentInfo != null) {
            commentText.setVisible(reassignmentInfo.isCommentVisible());
            commentText.setRequired(reassignmentInfo.isCommentRequired());
        }
        if (cardRolesFrame != null) {
            initCardRolesFrame();
        }
        initFormActions();
    }

    /** Shows the roles of the card's process that may be changed. */
    protected void initCardRolesFrame() {
        cardRolesFrame.init();
        cardRolesFrame.setCard(card);
        tmpCardRolesDs = cardRolesFrame.getRolesDs();
        if (tmpCardRolesDs != null && reassignmentInfo != null && reassignmentInfo.getVisibleRoles() != null) {
            tmpCardRolesDs.setVisibleRoles(new HashSet<>(reassignmentInfo.getVisibleRoles()));
        }
        cardRolesFrame.procChanged(procContextCard.getProc(), card);
    }

    /** OK commits and closes with "commit", Cancel closes. */
    protected void initFormActions() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                if (commit()) {
                    close(Window.COMMIT_ACTION_ID, true);
                }
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(Window.CLOSE_ACTION_ID, true);
            }
        });
    }

    /** Saves the roles and reassigns the state's assignments; false when the form does not validate. */
    protected boolean commit() {
        if (!__validate()) {
            return false;
        }
        Card cardBeforeCommit = getDsContext().getDataSupplier().reload(card, "edit");
        getDsContext().commit();
        doReassign(cardBeforeCommit);
        return true;
    }

    protected void doReassign(Card cardBeforeCommit) {
        String state = reassignmentInfo != null && reassignmentInfo.getState() != null ? reassignmentInfo.getState() : card.getState();
        assignmentEngine.reassign(card, state, new ArrayList<>(tmpCardRolesDs.getItems()),
                cardBeforeCommit.getRoles(), getComment());
    }

    /** The comment when one is required, and the roles. */
    protected boolean __validate() {
        if (commentText != null && commentText.isRequired() && StringUtils.isBlank(getComment())) {
            showNotification(getMessage("commentIsRequired"), Frame.NotificationType.WARNING);
            return false;
        }
        try {
            if (cardRolesFrame != null) {
                cardRolesFrame.validate();
            }
        } catch (ValidationException e) {
            showNotification(e.getMessage(), Frame.NotificationType.WARNING);
            return false;
        }
        return true;
    }

    public String getComment() {
        return commentText == null ? null : (String) commentText.getValue();
    }
}
