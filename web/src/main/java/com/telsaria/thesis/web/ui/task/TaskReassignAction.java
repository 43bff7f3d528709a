/*
 * Lets the initiator or a department or subdivision chief reassign a task's executor.
 * actionPerform first commits the open task editor and stops if the card was deleted or its
 * process has ended. It then checks the version and opens the "reassignExecutor.form" dialog with
 * the active assignment and the first executor. ReassignByExecutorCloseListener waits for that
 * dialog to be committed and calls the taskman service method chosen by the current user's role.
 * On success it closes the owning window and refreshes the datasource, and on failure it shows an
 * error notification.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UnsecuredDataService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

public class TaskReassignAction extends AbstractAction {
    protected Task task;
    protected ReassignForm reassignForm;
    protected Window window;
    protected CollectionDatasource collectionDatasource;

    /**
     * Chooses the loader for the deletion and finished-process checks: DataManager when true,
     * UnsecuredDataService when false.
     */
    protected boolean useSecurityConstraints = false;

    protected Messages messages = AppBeans.get(Messages.NAME);

    public TaskReassignAction(Task task, CollectionDatasource collectionDatasource, Window window, String id) {
        super(id);
        this.task = task;
        this.window = window;
        this.collectionDatasource = collectionDatasource;
    }

    @Override
    public void actionPerform(Component component) {
        // The action stops unless the window is an editor of a Task and its commit succeeds; with
        // no window, or with another kind of window, it does nothing.
        if (!commitCardEditor()) return;

        //Check if card was deleted
        if (checkCardWasDeleted(task)) {
            // When the card is gone, the user is warned and the owning window, if any, is closed
            // with "commit".
            App.getInstance().getWindowManager().showNotification(messages.getMessage(getClass(), "cardWasDeletedByAnotherUser"), Frame.NotificationType.WARNING);
            if (window != null) {
                window.close("commit", true);
            }
            return;
        }

        // Runs after the deletion check and before the finished-process check; see checkVersion
        // for what it may commit.
        checkVersion(task);

        //Check if process was finished
        if (checkProcessWasFinished(task)) {
            // OK closes the owning window and NO does nothing; in neither case is the task
            // reassigned.
            Action[] actions = new DialogAction[2];
            actions[0] = new DialogAction(DialogAction.Type.OK) {
                @Override
                public void actionPerform(Component c) {
                    if (window != null) {
                        window.close("commit", true);
                    }
                }
            };
            actions[1] = new DialogAction(DialogAction.Type.NO) {
                @Override
                public void actionPerform(Component c) {
                }
            };

            App.getInstance().getWindowManager()
                    .showOptionDialog(
                            messages.getMessage(getClass(), "failCancelTaskCaption"),
                            messages.getMessage(getClass(), "failCancelTaskDescription"),
                            Frame.MessageType.CONFIRMATION,
                            actions);
            return;
        }

        // The first executor is treated as the previous user, so the executor list must be
        // non-empty or get(0) throws.
        User prevUser = task.getExecutors().get(0);

        Assignment assignment = findAssignmentToReassign();

        Map<String, Object> windowParams = new HashMap<>();
        windowParams.put("card", task);
        windowParams.put("roleCode", "20-Executor");
        windowParams.put("secRole", "task_executor");
        // A null assignment id is passed when the card service finds no active assignment.
        windowParams.put("assignmentId", assignment != null ? assignment.getId() : null);
        windowParams.put("reassignedByInitiator", "true");
        reassignForm = (ReassignForm) App.getInstance().getWindowManager().openWindow(
                AppBeans.get(WindowConfig.class).getWindowInfo("reassignExecutor.form"),
                WindowManager.OpenType.DIALOG,
                windowParams);

        // The rest of the reassignment happens in the listener once the dialog closes.
        reassignForm.addListener(new ReassignByExecutorCloseListener(assignment, prevUser, reassignForm));
    }

    protected Assignment findAssignmentToReassign() {
        return AppBeans.get(CardService.class).findActiveAssignment(task);
    }

    protected boolean commitCardEditor() {
        if (window != null && window instanceof Window.Editor) {
            Window.Editor editor = (Window.Editor) window;
            if (editor.getItem() instanceof Task) {
                boolean committed = editor.commit();
                // task is re-read from the editor after the commit, so the later checks and the
                // reassignment use the editor's current item.
                task = (Task) editor.getItem();
                return committed;
            }
        }
        return false;
    }

    @Override
    public String getCaption() {
        // The state loses its first and last character to form the key, e.g. a state whose inner
        // text is InWork gives "InWork.ReassignByInitiator". A state shorter than two characters
        // makes substring throw.
        return messages.getMessage(task.getProc().getMessagesPack(), task.getState().substring(1, task.getState().length() - 1) + ".ReassignByInitiator");
    }

    protected boolean checkCardWasDeleted(Card card) {
        // A card that has not been persisted yet cannot have been deleted, so nothing is loaded.
        if (PersistenceHelper.isNew(card))
            return false;

        LoadContext<Card> lc = new LoadContext<>(Card.class).setId(card.getId()).setView("_local");
        Card reloadedCard = load(lc);

        return reloadedCard == null;
    }

    protected boolean checkProcessWasFinished(Card card) {
        LoadContext<Card> lc = new LoadContext<>(Card.class).setId(card.getId()).setView("_local");
        Card reloadedCard = load(lc);

        // A card that still exists but has no jBPM process id counts as finished; a card that
        // cannot be loaded returns false here.
        return reloadedCard != null && reloadedCard.getJbpmProcessId() == null;
    }

    private Card load(LoadContext<Card> lc) {
        if (useSecurityConstraints) {
            return AppBeans.get(DataManager.class).load(lc);
        } else {
            return AppBeans.get(UnsecuredDataService.class).load(lc);
        }
    }

    /**
     * The card is loaded through DataService with no view set, and if the stored version differs
     * from the in-memory one, the in-memory card is committed. A null reload throws on getVersion.
     */
    protected void checkVersion(Card card) {
        LoadContext<Card> lc = new LoadContext<>(Card.class).setId(card.getId());
        Card reloadedCard = AppBeans.get(DataService.class).load(lc);
        if (reloadedCard.getVersion().compareTo(card.getVersion()) !=0 ) {
            AppBeans.get(DataService.class).commit(new CommitContext(new Entity[]{card}));
        }

    }

    public class ReassignByExecutorCloseListener implements Window.CloseListener {
        protected Assignment assignment;
        protected User prevUser;
        protected ReassignForm reassignForm;

        public ReassignByExecutorCloseListener(Assignment assignment, User prevUser, ReassignForm reassignForm) {
            this.assignment = assignment;
            this.prevUser = prevUser;
            this.reassignForm = reassignForm;
        }

        @Override
        public void windowClosed(String actionId) {
            // Any close other than commit, such as a cancel, does nothing.
            if (actionId.equals(Window.COMMIT_ACTION_ID)) {
                UserSessionTools userSessionTools = (UserSessionTools) AppBeans.get("thesis_UserSessionTools");

                TaskmanService taskmanService = (TaskmanService) AppBeans.get("taskman_TaskmanService");
                try {
                    // Either chief role goes to reassignTaskByDepartmentChief; every other user
                    // goes through reassignTaskByInitiator.
                    if (userSessionTools.isCurrentUserInRole("DepartmentChief")
                            || userSessionTools.isCurrentUserInRole("SubdivisionChief")) {
                        taskmanService.reassignTaskByDepartmentChief(task, assignment, prevUser, reassignForm.getNewUser(), reassignForm.getComment());
                    } else {
                        taskmanService.reassignTaskByInitiator(task, assignment, prevUser, reassignForm.getNewUser(), reassignForm.getComment());
                    }
                } catch (Exception e) {
                    // A message that starts with "there is no transition ReassignByInitiator" gets
                    // its own notification text, and any other exception shows its own localized
                    // message. Both cases return early, so the window stays open and the list is
                    // not refreshed.
                    if (e.getLocalizedMessage() != null
                            && e.getLocalizedMessage().startsWith("there is no transition ReassignByInitiator")) {
                        App.getInstance().getWindowManager().showNotification(
                                messages.getMessage(reassignForm.getClass(), "processError"),
                                messages.getMessage(reassignForm.getClass(), "processDoesnotSupportReassign"),
                                Frame.NotificationType.ERROR);
                    } else {
                        App.getInstance().getWindowManager().showNotification(
                                messages.getMessage(reassignForm.getClass(), "processError"),
                                e.getLocalizedMessage(),
                                Frame.NotificationType.ERROR);
                    }
                    return;
                }

                // Only a successful reassignment reaches this point; it closes the owning window
                // and then refreshes the datasource, if one was given.
                if (window != null) {
                    window.close(Window.COMMIT_ACTION_ID);
                }

                if (collectionDatasource != null) {
                    collectionDatasource.refresh();
                }
            }
        }
    }
}
