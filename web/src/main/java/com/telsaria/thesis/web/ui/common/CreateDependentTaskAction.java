/*
 * Creates a task that depends on a primary task. In a task editor it hands the action to the
 * parent class. In a cards table it takes the selected task, commits it first if it is new, and
 * then opens a new task editor in the same tab with the primary task set and the isDependentTask
 * flag. A commit in that editor refreshes either the editor's dependent-task datasource, making
 * its tab visible, or the cards table datasource.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.thesis.core.entity.Task;

import java.util.Collections;
import java.util.Set;

public class CreateDependentTaskAction extends SaveEntityAction {
    private static final long serialVersionUID = -3434733742572808106L;

    protected LegacyFrame frame;
    protected Task primaryTask;
    /**
     * Beans are looked up by name when the action is constructed.
     */
    protected Messages messages = AppBeans.get("cuba_Messages");
    protected Metadata metaData = AppBeans.get("cuba_Metadata");

    public CreateDependentTaskAction(String id, LegacyFrame frame) {
        super(id, frame);
        // The inherited caption and text fields are filled from this class's message pack under
        // the saveCard keys.
        this.messageCaption = messages.getMessage(this.getClass(), "saveCard.caption");
        this.messageText = messages.getMessage(this.getClass(), "saveCard.msg");
        this.frame = frame;
    }

    @Override
    public void actionPerform(Component component) {
        if (frame instanceof Window.Editor) {
            super.actionPerform(component);
        } else {
            //Table at Cards application view
            this.primaryTask = (Task) ((Table) this.frame.getComponentNN("cardsTable")).getSingleSelected();
            // In the cards table only a new task is committed; an already saved task opens the
            // dependent editor directly.
            if (PersistenceHelper.isNew(this.primaryTask)) {
                // Only the selected task goes into the commit context.
                CommitContext commitContext = new CommitContext(Collections.singletonList((Entity) this.primaryTask));
                DataService dataService = AppBeans.get("cuba_DataService");
                Set<Entity> list = dataService.commit(commitContext);
                // The committed instance replaces the selection, so the new task points at the
                // saved copy; an empty result opens no editor.
                if (!list.isEmpty()) {
                    this.primaryTask = (Task) list.iterator().next();
                    afterSaveEntity();
                }
            } else {
                afterSaveEntity();
            }
        }
    }

    @Override
    protected void afterSaveEntity() {
        Task task = metaData.create(Task.class);
        if (frame instanceof Window.Editor) {
            // In an editor, the primary task is the editor's current item rather than the
            // primaryTask field, which is set only on the table path.
            task.setPrimaryTask((Task) ((Window.Editor) frame).getItem());
        } else {
            task.setPrimaryTask(primaryTask);
        }
        task.setUpdatePrimaryTaskFromTemplate(false);
        // The dependent task opens in the current tab, and isDependentTask is always true in its
        // parameters.
        Window.Editor window = frame.openEditor("tm$Task.edit", task, WindowManager.OpenType.THIS_TAB,
                Collections.singletonMap("isDependentTask", true));
        window.addListener(actionId -> {
            // Only a commit refreshes; closing the editor any other way leaves the lists as they
            // were.
            if ("commit".equals(actionId)) {
                refreshDs();
            }
        });
    }

    protected void refreshDs() {
        if (frame instanceof Window.Editor) {
            AbstractFrame taskDependentFrame = (AbstractFrame)frame.getComponent("taskDependentFrame");
            // When the editor has no taskDependentFrame, nothing is refreshed and the tab stays as
            // it was.
            if (taskDependentFrame != null) {
                taskDependentFrame.getDsContext().get("dependentTaskDs").refresh();
                TabSheet.Tab taskDependentTab = ((TabSheet) frame.getComponent("tabsheet")).getTab("taskDependentTab");
                taskDependentTab.setVisible(true);
            }
        } else {
            //Table at Cards application view
            ((Table) this.frame.getComponent("cardsTable")).getDatasource().refresh();
        }
    }

    @Override
    public String getCaption() {
        // The caption is looked up in the frame's message pack, using the action id as the key.
        return messages.getMessage(frame.getMessagesPack(), getId());
    }
}
