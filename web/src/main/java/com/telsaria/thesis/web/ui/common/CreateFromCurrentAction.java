/*
 * An action that copies the task shown in a legacy editor frame into a new task, which opens in a
 * new tab. When the task has attachments, a yes/no dialog first asks whether to copy them.
 * saveEntity stores the chosen flag and runs the inherited SaveEntityAction behaviour through
 * super.actionPerform. The afterSaveEntity override then clones the current task through
 * TaskmanService with that flag and opens the clone.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ui.task.TaskEditor;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CreateFromCurrentAction extends SaveEntityAction {

    protected LegacyFrame frame;
    protected Component component;
    protected CollectionDatasource<CardAttachment, UUID> attachmentsDs;
    protected Boolean cloneAttachmentsFlag;
    protected ClientConfiguration configuration;
    protected TmConfig tmConfig;
    protected Messages messages;
    protected TaskmanService taskmanService;

    /**
     * messageCaption and messageText are inherited fields, filled here from the saveCard keys of
     * this class's message pack; TmConfig is read once through the cached configuration.
     */
    public CreateFromCurrentAction(String id, LegacyFrame frame) {
        super(id, frame);
        this.frame = frame;
        configuration = AppBeans.get("cuba_Configuration");
        tmConfig = configuration.getConfigCached(TmConfig.class);
        messages = AppBeans.get(Messages.NAME);
        messageCaption = messages.getMessage(getClass(), "saveCard.caption");
        messageText = messages.getMessage(getClass(), "saveCard.msg");
        taskmanService = AppBeans.get("taskman_TaskmanService");
    }

    @Override
    public String getCaption() {
        return messages.getMessage(TaskEditor.class, "actions.Copy");
    }

    @Override
    public void actionPerform(Component component) {
        // Any frame that is not an editor window makes the action do nothing.
        if (frame instanceof Window.Editor) {
            Window.Editor editor = (Window.Editor) frame;
            // attachmentsDs and component go into fields because the dialog callbacks run later,
            // and saveEntity reads component from the field.
            attachmentsDs = frame.getDsContext().get("attachmentsDs");
            this.component = component;
            Task currentTask = (Task) editor.getItem();
            if (currentTask != null) {
                // Only a non-empty attachment list shows the dialog, where YES, the default,
                // copies attachments and NO does not; with no attachments the save starts at once
                // with false.
                if (attachmentsDs.getItemIds().size() > 0) {
                    frame.showOptionDialog(messages.getMessage(TaskEditor.class, "taskCopyAttachments.dialogHeader"),
                            messages.getMessage(TaskEditor.class, "taskCopyAttachments.dialogMessage"),
                            Frame.MessageType.CONFIRMATION,
                            new DialogAction[]{
                                    new DialogAction(DialogAction.Type.YES, true) {
                                        @Override
                                        public void actionPerform(Component component) {
                                            saveEntity(true);
                                        }
                                    },
                                    new DialogAction(DialogAction.Type.NO) {
                                        @Override
                                        public void actionPerform(Component component) {
                                            saveEntity(false);
                                        }
                                    }
                            });
                    // Marks the topmost dialog window, the one just shown, as closable.
                    ThesisWindowsHelper.setTopmostDialogWindowClosable(true);
                } else {
                    saveEntity(false);
                }
            } else {
                // An editor without a current task gets a humanized notification and no save.
                frame.showNotification(messages.getMessage(TaskEditor.class, "selectTask.msg"),
                        Frame.NotificationType.HUMANIZED);
            }
        }
    }

    /**
     * The flag is stored before the inherited action runs, because copyTask reads
     * cloneAttachmentsFlag after the save.
     */
    protected void saveEntity(Boolean cloneAttachmentsFlag) {
        this.cloneAttachmentsFlag = cloneAttachmentsFlag;
        super.actionPerform(component);
    }

    @Override
    protected void afterSaveEntity() {
        // The source task goes to the new editor as the initialTemplate parameter, beside the
        // clone itself.
        Task currentTask = (Task) ((Window.Editor) frame).getItem();
        Task newTask = copyTask(currentTask);
        Map<String, Object> editorParams = new HashMap<>();
        editorParams.put("initialTemplate", currentTask);
        frame.openEditor("tm$Task.edit", newTask, WindowManager.OpenType.NEW_TAB, editorParams);
    }

    protected Task copyTask(Task currentTask) {
        // The fourth argument is true only when the configured task numerator type is ON_CREATE;
        // the third is always true.
        return taskmanService.cloneTask(currentTask, cloneAttachmentsFlag, true, NumeratorType.ON_CREATE == tmConfig.getTaskNumeratorType());
    }
}
