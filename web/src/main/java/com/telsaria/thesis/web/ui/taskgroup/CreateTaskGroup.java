/*
 * Implements a toolbar action that creates a task group through TaskGroupHelper and can open its
 * editor. When the screen parameters carry a parent card that has live attachments, the action
 * first asks a yes/no question; yes passes those attachments to the helper with cloning on, while
 * no, a missing parent or no parameters at all create the group with no attachments. After
 * creation, an action with id "windowCommit" closes its owner window, and with openTask set the
 * editor is opened and its close event is relayed to the registered GroupWindowCloseListener
 * instances. The action is enabled only while the user may create TaskGroup entities.
 */
package com.telsaria.thesis.web.ui.taskgroup;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.enums.TaskGroupType;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class CreateTaskGroup extends AbstractAction {

    protected TaskGroup taskGroup;
    protected boolean openTask;
    protected String type;
    protected Map<String, Object> params;
    protected Window actionOwner;

    protected Messages messages = AppBeans.get(Messages.NAME);
    protected WindowConfig windowConfig;
    protected ViewRepository viewRepository;
    protected DataService dataService;
    protected Metadata metadata;
    protected TaskGroupHelper taskGroupHelper;

    /**
     * Listeners notified with the close action id when an editor opened by this action closes;
     * addListener keeps each listener at most once.
     */
    protected List<GroupWindowCloseListener> closeListeners = new ArrayList<>();
    protected CardAttachmentTools attachmentTools = AppBeans.get(CardAttachmentTools.class);

    /**
     * Goes through the actionId constructor, so the beans are resolved before the flags are set;
     * params is left null, which makes actionPerform skip the attachment question.
     */
    public CreateTaskGroup(boolean openTask, String actionId) {
        this(actionId);

        this.openTask = openTask;
        this.params = null;
    }

    /**
     * Chains through the two-argument constructor, which sets params to null, and only then stores
     * the given map.
     */
    public CreateTaskGroup(boolean openTask, String actionId, Map<String, Object> params) {
        this(openTask, actionId);
        this.params = params;
    }

    public CreateTaskGroup(boolean openTask, String actionId, String type) {
        this(actionId);

        this.openTask = openTask;
        this.type = type;
    }

    public CreateTaskGroup(boolean openTask, String actionId, String type, Map<String, Object> params) {
        this(openTask, actionId, type);
        this.params = params;
    }

    /**
     * The only constructor that sets actionOwner, which doAction closes when the action id is
     * "windowCommit".
     */
    public CreateTaskGroup(boolean openTask, String actionId, String type, Window actionOwner, Map<String, Object> params) {
        this(openTask, actionId, type, params);
        this.actionOwner = actionOwner;
    }

    /**
     * Every other constructor ends up here, so each instance resolves its beans once at
     * construction; messages and attachmentTools are already set by their field initializers.
     */
    public CreateTaskGroup(String actionId) {
        super(actionId);

        this.windowConfig = AppBeans.get(WindowConfig.class);
        this.viewRepository = AppBeans.get(ViewRepository.class);
        this.metadata = AppBeans.get(Metadata.class);
        this.dataService = AppBeans.get(DataService.class);
        this.taskGroupHelper = AppBeans.get(TaskGroupHelper.class);
    }

    @Override
    public void actionPerform(Component component) {
        if (params != null) {
            // The parent may be absent; getParentAttachments then returns null, isNotEmpty is
            // false and the group is created without attachments.
            Card parent = ThesisScreenParameters.PARENT_CARD.get(params);
            final List<CardAttachment> attachments = getParentAttachments(parent);
            if (CollectionUtils.isNotEmpty(attachments)) {
                // Creation happens only inside the chosen button's handler, so no group is made
                // until the user answers the dialog.
                App.getInstance().getWindowManager().showOptionDialog(
                        messages.getMessage(CreateTaskGroup.class, "dialog.caption"),
                        messages.getMessage(CreateTaskGroup.class, "dialog.message"),
                        Frame.MessageType.CONFIRMATION,
                        new AbstractAction[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // Yes hands the parent's attachments to the helper with
                                        // cloning enabled.
                                        doAction(attachments, true);
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // No creates the group exactly as if the parent had no
                                        // attachments.
                                        doAction(null, false);
                                    }
                                }}
                );
            } else {
                doAction(null, false);
            }
        } else {
            doAction(null, false);
        }
    }

    protected List<CardAttachment> getParentAttachments(Card parent) {
        if (parent == null)
            return null;

        // Loads the parent card's attachments with the "card-edit" view, leaving out rows whose
        // deleteTs is set.
        LoadContext<CardAttachment> context = new LoadContext<CardAttachment>(CardAttachment.class).setView("card-edit");
        context.setQueryString("select a from wf$CardAttachment a " +
                "where a.card.id = :card " +
                "and a.deleteTs is null")
                .setParameter("card", parent);

        List<CardAttachment> attachments = dataService.loadList(context);
        // The loaded list goes through getLastOrMainVersion and the values of the returned map are
        // copied into a new mutable list.
        return new ArrayList<>(attachmentTools.getLastOrMainVersion(attachments, true).values());
    }

    protected void doAction(List<CardAttachment> attachments, boolean cloneAttachments) {
        // The result is kept in the taskGroup field; the group type passed is the id of
        // TaskGroupType.TASK_GROUP.
        taskGroup = taskGroupHelper.createTaskGroup(attachments, cloneAttachments, TaskGroupType.TASK_GROUP.getId());
        if (getId().equals("windowCommit")) {
            if (actionOwner != null) {
                // Closes the owning window with this action's id and the force flag set, before
                // any editor is opened.
                actionOwner.close(getId(), true);
            }
        }
        if (openTask) {
            Window window = taskGroupHelper.openTaskGroupEditor(params, taskGroup);
            // Forwards the editor's close action id to every registered listener through
            // fireGroupWindowClosed.
            window.addListener(this::fireGroupWindowClosed);
        }
    }

    @Override
    public String getCaption() {
        if (getId().equals("windowCommit")) {
            // Under the "windowCommit" id the button reads as the application's standard OK
            // caption instead of the action's own.
            return messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
        } else {
            return super.getCaption();
        }
    }

    protected void fireGroupWindowClosed(String actionId) {
        // Listeners are called in the order they were added.
        for (GroupWindowCloseListener listener : closeListeners) {
            listener.windowClosed(actionId);
        }
    }

    public void addListener(GroupWindowCloseListener listener) {
        // Uses equals through contains, so a second registration of the same listener is ignored.
        if (!closeListeners.contains(listener)) {
            closeListeners.add(listener);
        }
    }

    public void removeListener(GroupWindowCloseListener listener) {
        closeListeners.remove(listener);
    }

    @Override
    public boolean isEnabled() {
        Security security = AppBeans.get(Security.class);
        // Looks up Security on every call and checks the CREATE operation on the TaskGroup
        // meta-class.
        return security.isEntityOpPermitted(metadata.getSession().getClass(TaskGroup.class), EntityOp.CREATE);
    }

    /**
     * A distinct subtype, so only listeners meant for this action can be passed to addListener.
     */
    public interface GroupWindowCloseListener extends Window.CloseListener {
    }
}
