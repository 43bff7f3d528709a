/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.base.action.AbstractForm;
import com.telsaria.workflow.gui.data.ProcessVariablesDatasource;
import com.telsaria.workflow.gui.data.ProcessVariablesEntity;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * The form a process transition opens before it is taken: the card ("card" parameter) with its
 * roles ("cardRolesFrame", initialized for the card, and "cardRolesDs"), attachments ("attachmentsFrame"), the process variables
 * ("varsDs"), a comment ("commentText") and a due date ("dueDate"). Its parameters say which parts
 * are shown ("cardRolesVisible", "attachmentsVisible", "commentVisible", "dueDateVisible") and
 * required ("commentRequired", "dueDateRequired", "requiredRoles"). "windowCommit" validates,
 * commits and closes with "commit"; the comment then goes on with the transition.
 */
public class TransitionForm extends AbstractForm {

    @Inject
    protected Datasource<Card> cardDs;
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected CardRolesFrame cardRolesFrame;
    @Inject
    protected Frame attachmentsFrame;
    @Inject
    protected Datasource<ProcessVariablesEntity> varsDs;
    @Inject
    protected TextArea commentText;
    @Inject
    protected DateField dueDate;
    @Inject
    protected ComponentContainer mainPane;
    @Inject
    protected WfService wfService;
    @Inject
    protected TimeSource timeSource;

    /** The data supplier of the form's datasources (set with its DsContext, so also before init). */
    protected DataSupplier dataSupplier;

    protected Card card;
    protected UUID assignmentId;
    protected Map<Card, AssignmentInfo> cardAssignmentInfoMap;
    /** Whether the card had no process when the form opened. */
    protected boolean processNotStarted;

    protected String requiredRoles;
    protected boolean cardRolesVisible = true;
    protected boolean attachmentsVisible = true;
    protected boolean commentVisible = true;
    protected boolean commentRequired;
    protected boolean dueDateVisible = true;
    protected boolean dueDateRequired;

    @Override
    public void setDsContext(com.telsaria.cuba.gui.data.DsContext dsContext) {
        super.setDsContext(dsContext);
        if (dsContext != null) {
            dataSupplier = dsContext.getDataSupplier();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        super.init(params);
        if (dataSupplier == null && getDsContext() != null) {
            dataSupplier = getDsContext().getDataSupplier();
        }
        card = (Card) params.get("card");
        assignmentId = (UUID) params.get("assignmentId");
        cardAssignmentInfoMap = (Map<Card, AssignmentInfo>) params.get("cardAssignmentInfoMap");
        processNotStarted = card != null && card.getJbpmProcessId() == null;

        initComponentVisibilityParameters(params);

        if (cardDs != null && card != null) {
            cardDs.setItem(card);
        }
        if (varsDs instanceof ProcessVariablesDatasource && card != null) {
            ((ProcessVariablesDatasource) varsDs).setCard(card);
        }
        if (cardRolesFrame != null && card != null) {
            cardRolesFrame.init();
            cardRolesFrame.setCard(card);
            cardRolesFrame.setRequiredRolesCodesStr(getRequiredRoles());
            cardRolesFrame.procChanged(card.getProc(), card);
            cardRolesFrame.fillMissingRoles();
        }
        if (commentText != null) {
            commentText.setRequired(commentRequired);
        }
        if (dueDate != null) {
            dueDate.setRequired(dueDateRequired);
        }
        setComponentsVisibility();

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                onWindowCommit();
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close(CANCEL_ACTION);
            }
        });
    }

    /** Reads which parts the form shows and requires from its parameters. */
    protected void initComponentVisibilityParameters(Map<String, Object> params) {
        requiredRoles = (String) params.get("requiredRoles");
        cardRolesVisible = booleanParam(params, "cardRolesVisible", true);
        attachmentsVisible = booleanParam(params, "attachmentsVisible", true);
        commentVisible = booleanParam(params, "commentVisible", true);
        commentRequired = booleanParam(params, "commentRequired", false);
        dueDateVisible = booleanParam(params, "dueDateVisible", true);
        dueDateRequired = booleanParam(params, "dueDateRequired", false);
    }

    protected boolean booleanParam(Map<String, Object> params, String name, boolean defaultValue) {
        Object value = params.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    /** Shows the parts the parameters ask for. */
    protected void setComponentsVisibility() {
        if (cardRolesFrame != null) {
            cardRolesFrame.setVisible(cardRolesVisible);
        }
        if (attachmentsFrame != null) {
            attachmentsFrame.setVisible(attachmentsVisible);
        }
        if (commentText != null) {
            commentText.setVisible(commentVisible);
        }
        if (dueDate != null) {
            dueDate.setVisible(dueDateVisible);
        }
    }

    /** The codes of the roles that must be filled, separated by commas. */
    protected String getRequiredRoles() {
        return requiredRoles;
    }

    /** Validates, commits and closes with "commit". */
    protected void onWindowCommit() {
        if (validated() && doCommit()) {
            close(COMMIT_ACTION, true);
        }
    }

    /**
     * The form's fields are valid, a required comment is given, the due date is not past and the
     * card's process was not started by someone else meanwhile.
     */
    protected boolean validated() {
        if (!validateAll()) {
            return false;
        }
        if (commentText != null && commentText.isVisible() && commentRequired
                && StringUtils.isBlank((String) commentText.getValue())) {
            showNotification(messages.getMessage(TransitionForm.class, "putComments"), Frame.NotificationType.WARNING);
            return false;
        }
        if (dueDate != null && dueDate.isVisible() && dueDate.getValue() instanceof Date
                && ((Date) dueDate.getValue()).before(timeSource.currentTimestamp())) {
            showNotification(messages.getMessage(TransitionForm.class, "dueDateIsLessThanNow"), Frame.NotificationType.WARNING);
            return false;
        }
        if (isTwoProcessStarting()) {
            showNotification(messages.getMessage(TransitionForm.class, "processAlreadyStarted"), Frame.NotificationType.WARNING);
            return false;
        }
        return true;
    }

    /** The card had no process when the form opened and has one now (started by someone else). */
    protected boolean isTwoProcessStarting() {
        if (!processNotStarted || card == null || dataSupplier == null || card.getId() == null) {
            return false;
        }
        LoadContext<Card> ctx = new LoadContext<>(Card.class);
        ctx.setId(card.getId()).setView("_local");
        Card current = dataSupplier.load(ctx);
        return current != null && current.getJbpmProcessId() != null;
    }

    /** Commits the form's datasources: the card, its roles and the process variables. */
    protected boolean doCommit() {
        if (getDsContext() != null) {
            getDsContext().commit();
        }
        if (varsDs != null) {
            varsDs.commit();
        }
        return true;
    }

    /** The comment given with the transition. */
    public String getComment() {
        return commentText == null ? null : (String) commentText.getValue();
    }

    public Card getCard() {
        return card;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }
}
