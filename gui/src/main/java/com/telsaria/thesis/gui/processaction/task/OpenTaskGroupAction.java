/*
 * Opens the task group recorded for a card: it reads "taskGroupId" from the card's initial process
 * variables, loads that group with the "_local" view and opens the "tm$TaskGroup.edit" editor in
 * the current tab. Nothing opens when the variables or the id are absent, and call always returns
 * null.
 */
package com.telsaria.thesis.gui.processaction.task;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.NoSuchScreenException;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class OpenTaskGroupAction implements Callable<Boolean> {

    protected Map params;

    public OpenTaskGroupAction(Map params) {
        this.params = params;
    }

    @Override
    public Boolean call() {
        Card card = (Card) params.get("card");

        Map<String, Object> initialProcessVariables = card.getInitialProcessVariables();
        if (initialProcessVariables != null) {
            UUID taskGroupId = (UUID) initialProcessVariables.get("taskGroupId");
            if (taskGroupId != null) {
                // Using the effective class means an extended TaskGroup entity is loaded in place
                // of the base one.
                Class<? extends TaskGroup> taskGroupClass = AppBeans.get(Metadata.class)
                        .getExtendedEntities().getEffectiveClass(TaskGroup.class);
                LoadContext<? extends TaskGroup> ctx = new LoadContext<>(taskGroupClass).setId(taskGroupId).setView("_local");
                TaskGroup taskGroup = AppBeans.get(DataService.class).load(ctx);

                // A missing editor screen raises NoSuchScreenException, which is swallowed so the
                // action ends without opening anything.
                try {
                    WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("tm$TaskGroup.edit");
                    AppBeans.get(WindowManagerProvider.class).get().openEditor(
                            windowInfo,
                            taskGroup,
                            WindowManager.OpenType.THIS_TAB
                    );
                } catch (NoSuchScreenException e) {
                    // do nothing
                }
            }
        }

        return null;
    }
}
