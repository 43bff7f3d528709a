/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A button action of a card's process: "START_PROCESS_ACTION" starts the card's process,
 * "SAVE_ACTION" / "SAVE_AND_CLOSE_ACTION" run the save forms only, "CANCEL_PROCESS_ACTION" cancels the
 * card's process once confirmed, any other name
 * ("Activity.Transition") finishes the current assignment with that transition. A card editor is
 * committed first (an invalid card stops the action: the editor tells why). Each then runs the form
 * chain of the action; the chain's handler does the work once its forms are committed, and the card
 * editor, whose card the process has changed, is closed after a start or a transition (and after
 * "SAVE_AND_CLOSE_ACTION"). The caption is the process's message of the action name, else the main
 * message.
 */
public class ProcessAction extends AbstractAction {

    public static final String START_PROCESS_ACTION = "START_PROCESS_ACTION";
    public static final String SAVE_ACTION = "SAVE_ACTION";
    public static final String SAVE_AND_CLOSE_ACTION = "SAVE_AND_CLOSE_ACTION";
    public static final String CANCEL_PROCESS_ACTION = "CANCEL_PROCESS_ACTION";

    protected Card card;
    protected String actionName;
    protected AssignmentInfo info;
    protected Window frame;
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected WindowManagerProvider wmp = AppBeans.get(WindowManagerProvider.NAME);

    public ProcessAction(Card card, String actionName, AssignmentInfo info, Window frame) {
        super(actionName);
        this.card = card;
        this.actionName = actionName;
        this.info = info;
        this.frame = frame;
    }

    @Override
    public String getCaption() {
        if (caption != null) {
            return caption;
        }
        String pack = card != null && card.getProc() != null ? card.getProc().getMessagesPack() : null;
        String processCaption = pack != null ? messages.getMessage(pack, actionName) : actionName;
        return !actionName.equals(processCaption) ? processCaption : messages.getMainMessage(actionName);
    }

    @Override
    public void actionPerform(Component component) {
        if (frame instanceof Window.Editor && !((Window.Editor) frame).commit()) {
            return;
        }
        FormManagerChain managerChain = createManagerChain();
        Map<String, Object> formManagerParams = new HashMap<>();
        if (START_PROCESS_ACTION.equals(actionName)) {
            handleActionStart(managerChain, formManagerParams);
        } else if (SAVE_ACTION.equals(actionName) || SAVE_AND_CLOSE_ACTION.equals(actionName)) {
            handleActionSave(managerChain, formManagerParams);
            if (SAVE_AND_CLOSE_ACTION.equals(actionName)) {
                closeEditor();
            }
        } else if (CANCEL_PROCESS_ACTION.equals(actionName)) {
            handleActionCancel(managerChain, formManagerParams);
        } else {
            handleActionFinish(managerChain, formManagerParams);
        }
    }

    /**
     * The form chain of this action for the card (the assignment's card when it has one; the card editor's, loaded with
     * its view, when that is the same card).
     */
    protected FormManagerChain createManagerChain() {
        Card chainCard = info != null && info.getCard() != null ? info.getCard() : card;
        if (frame instanceof Window.Editor && chainCard != null && chainCard.equals(((Window.Editor) frame).getItem())) {
            chainCard = (Card) ((Window.Editor) frame).getItem();
        }
        FormManagerChain managerChain = FormManagerChain.getManagerChain(chainCard, actionName);
        managerChain.setCard(chainCard);
        if (info != null) {
            managerChain.setAssignmentId(info.getAssignmentId());
        }
        return managerChain;
    }

    /**
     * Runs the start forms, then starts the process of the forms' card (which holds the process variables they set; the
     * forms' comment is the variable "startProcessComment").
     */
    protected void handleActionStart(FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                Card started = managerChain.getCard();
                if (comment != null && !comment.isEmpty()) {
                    Map<String, Object> variables = new HashMap<>();
                    if (started.getInitialProcessVariables() != null)
                        variables.putAll(started.getInitialProcessVariables());
                    variables.put("startProcessComment", comment);
                    started.setInitialProcessVariables(variables);
                }
                AppBeans.<WfService>get(WfService.NAME).startProcess(started);
                managerChain.doManagerAfter(formManagerParams);
                closeEditor();
            }

            @Override
            public void onFail() {
            }
        });
        managerChain.doManagerBefore("", formManagerParams);
    }

    /** Runs the save forms. */
    protected void handleActionSave(FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                managerChain.doManagerAfter(formManagerParams);
            }

            @Override
            public void onFail() {
            }
        });
        managerChain.doManagerBefore("", formManagerParams);
    }

    /** Asks to confirm (the cancel message), runs the action's forms, then cancels the card's process. */
    protected void handleActionCancel(FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                AppBeans.<WfService>get(WfService.NAME).cancelProcess(card);
                managerChain.doManagerAfter(formManagerParams);
                closeEditor();
            }

            @Override
            public void onFail() {
            }
        });
        wmp.get().showOptionDialog(messages.getMainMessage("dialogs.Confirmation"), getCancelProcessMessage(),
                Frame.MessageType.CONFIRMATION, new Action[]{
                        new DialogAction(DialogAction.Type.YES) {
                            @Override
                            public void actionPerform(Component component) {
                                managerChain.doManagerBefore("", formManagerParams);
                            }
                        },
                        new DialogAction(DialogAction.Type.NO)
                });
    }

    /** The question the cancel action asks. */
    protected String getCancelProcessMessage() {
        return getCaption() + "?";
    }

    /** Runs the transition's forms, then finishes the assignment with the transition and the forms' comment. */
    protected void handleActionFinish(FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                String outcome = actionName.contains(".") ? actionName.substring(actionName.lastIndexOf('.') + 1) : actionName;
                AppBeans.<WfService>get(WfService.NAME).finishAssignment(info.getAssignmentId(), outcome, comment);
                managerChain.doManagerAfter(formManagerParams);
                closeEditor();
            }

            @Override
            public void onFail() {
            }
        });
        managerChain.doManagerBefore("", formManagerParams);
    }

    /** Closes the card editor the action belongs to (its card is committed). */
    protected void closeEditor() {
        if (frame instanceof Window.Editor) {
            frame.close(Window.COMMIT_ACTION_ID, true);
        }
    }
}
