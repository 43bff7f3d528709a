/*
 * An action on a resolution form that either starts creating a sub-card (task, document, contract
 * or task group) or, for any other id, closes the form with "commit". The constructor maps the
 * action id to a card entity class. That class's meta class names the entity to create and also
 * decides whether the action is enabled. When a created sub-card is committed while this form's
 * assignment is still the card's active one, the resolution service records it. Callables taken
 * from the frame context then reopen the card editor and refresh the parent browser. The preview
 * and the form are closed before any editor opens.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.ResolutionService;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.common.CreateSubCardAction;
import com.telsaria.thesis.web.ui.taskgroup.CreateTaskGroup;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ProcessResolutionAction extends CreateSubCardAction {

    /**
     * Stays null when the id is none of the four known ids; isEnabled then falls back to the
     * inherited check.
     */
    protected MetaClass metaClass;
    protected UUID assignmentId;

    protected ResolutionService resolutionService;

    public ProcessResolutionAction(String id, AbstractResolutionForm frame) {
        super(id, frame);

        Class cardClass = null;
        if ("createTask".equals(id)) {
            cardClass = Task.class;
        } else if ("createDoc".equals(id)) {
            cardClass = SimpleDoc.class;
        } else if ("createTaskGroup".equals(id)) {
            cardClass = TaskGroup.class;
        } else if ("createContract".equals(id)) {
            cardClass = Contract.class;
        }

        if (cardClass != null) {
            // Prefers the original meta class when the entity is extended, so the creator name and
            // the permission check refer to the base entity; otherwise uses the class's own meta
            // class.
            metaClass = metadata.getExtendedEntities().getOriginalMetaClass(metadata.getClass(cardClass));
            metaClass = metaClass != null ? metaClass : metadata.getClass(cardClass);
        }

        openType = WindowManager.OpenType.THIS_TAB;
        assignmentId = frame.getAssignmentId();
        resolutionService = AppBeans.get(ResolutionService.class);
    }

    @Override
    public void actionPerform(Component component) {
        // The card is read from the form on each run rather than kept from construction, so it
        // matches the form's current card.
        card = ((AbstractResolutionForm) frame).getCard();
        if ("createTask".equals(getId()) || "createDoc".equals(getId()) || "createContract".equals(getId())) {
            // metaClass is non-null here because the constructor set it for these three ids.
            openCardCreator(metaClass.getName());
        } else if ("createTaskGroup".equals(getId())) {
            openTaskGroupCreator(component);
        } else {
            processDefaultResolution();
        }
    }

    protected void openTaskGroupCreator(Component component) {
        CreateTaskGroup action = new CreateTaskGroup(true, "windowCommit", TaskGroupType.TASK_GROUP.getId(),
                ComponentsHelper.getWindow(frame), getTaskGroupCreatorParams()) {
            @Override
            protected void doAction(List<CardAttachment> attachments, boolean cloneAttachments) {
                closePreview();
                super.doAction(attachments, cloneAttachments);
            }
        };

        // Both commit-and-close ids close the resolution form. Any commit id finishes the
        // resolution only if the card's active assignment is still the one this form was opened
        // for; if someone else has already moved it on, nothing is recorded.
        action.addListener(actionId -> {
            if (actionId.equals("windowCommit") || actionId.equals("windowCommitAndClose")) {
                ((Window) frame).close("close", true);
            }
            if (actionId.equals("windowCommit") || actionId.equals("commit") || actionId.equals("windowCommitAndClose")) {
                Assignment activeAssignment = cardService.findActiveAssignment(card);
                if (activeAssignment != null && activeAssignment.getId().equals(assignmentId)) {
                    resolutionService.finishResolution(card, TaskGroup.class);
                    // Passing null runs the inherited handling plus the reopen-editor and
                    // browser-refresh callables.
                    cardEditorClosed(null);
                }
            }
        });
        action.actionPerform(component);
    }

    protected Map<String, Object> getTaskGroupCreatorParams() {
        final Map<String, Object> params = new HashMap<>();
        ThesisScreenParameters.PARENT_CARD.set(params, card);
        ThesisScreenParameters.OPEN_TASK.set(params, true);
        ThesisScreenParameters.OPEN_TYPE.set(params, WindowManager.OpenType.THIS_TAB);
        return params;
    }

    protected void closePreview() {
        // The handler is optional in the context; when it is absent there is no preview to close.
        Window.CloseListener listener = (Window.CloseListener) frame.getContext().getParamValue("previewCloseHandler");
        if (listener != null) {
            listener.windowClosed("close");
        }
    }

    /**
     * Closes the resolution form and any preview before delegating, so the editor does not open on
     * top of them.
     */
    @Override
    protected void openCardEditor(String entityName, Card card, Map<String, Object> params) {
        ((Window) frame).close("close", true);
        closePreview();
        super.openCardEditor(entityName, card, params);
    }

    @Override
    protected void createSubCardInfo(Assignment assignment, Card subCard) {
        Card cardToResolution = getCard();
        Assignment activeAssignment = cardService.findActiveAssignment(cardToResolution);
        // Records that the resolution waits for the new sub-card, but only while this form's
        // assignment is still active.
        if (activeAssignment != null && activeAssignment.getId().equals(assignmentId))
            resolutionService.createResolutionWaitingComplete(card, activeAssignment, assignment, subCard);
    }

    protected void closeCardEditor() {
        // Runs the "reopenCardEditorCallable" from the context; checked exceptions are rethrown
        // unchecked with the original as cause.
        Callable callable = (Callable) frame.getContext().getParamValue("reopenCardEditorCallable");
        if (callable != null) {
            try {
                callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void cardEditorClosed(Card card) {
        super.cardEditorClosed(card);
        closeCardEditor();
        updateParentBrowser();
    }

    protected void updateParentBrowser() {
        Callable callable = (Callable) frame.getContext().getParamValue("updateBrowserCallable");
        if (callable != null) {
            try {
                callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    /**
     * Left empty so the inherited post-commit refresh does not run; refreshing goes through
     * updateParentBrowser from cardEditorClosed.
     */
    @Override
    protected void refreshAfterCommit() {
    }

    protected void processDefaultResolution() {
        ((Window) frame).close("commit", true);
    }

    @Override
    public boolean isEnabled() {
        // With a known entity, the action is enabled only when the user may create that entity.
        if (metaClass != null) {
            return AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.CREATE);
        }

        return super.isEnabled();
    }
}
