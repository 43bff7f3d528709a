/*
 * Extends the resolution form shown when a task is finished so that it can warn about open
 * subtasks. After the base form initialises, and only when the "card" parameter is a Task and the
 * Thesis configuration enables the subtask check, the form asks the task service whether
 * unfinished subtasks exist. If they do, a "notification" label is revealed.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.ResolutionForm;
import com.vaadin.shared.ui.ContentMode;

import java.util.Map;

public class TaskFinishResolutionForm extends ResolutionForm {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Card card = (Card) params.get("card");
        ThesisConfig config = configuration.getConfig(ThesisConfig.class);
        // Both conditions must hold, so for any other card type, or with the check switched off,
        // the service is not called and the label keeps its default state.
        if (card instanceof Task && config.getCheckNotCompletedSubTasks()) {
            boolean taskHasUnfinishedSubTasks = AppBeans.get(TaskmanService.class).isTaskHasUnfinishedSubTasks((Task) card);
            if (taskHasUnfinishedSubTasks) {
                // The underlying Vaadin label is switched to HTML content mode before it is made
                // visible, so markup in its text is rendered.
                Label notification = (Label) getComponent("notification");
                ((com.vaadin.ui.Label) WebComponentsHelper.unwrap(notification)).setContentMode(ContentMode.HTML);
                notification.setVisible(true);
            }
        }
    }
}
