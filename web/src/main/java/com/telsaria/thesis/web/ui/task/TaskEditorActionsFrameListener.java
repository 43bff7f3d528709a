/*
 * Adapts the task actions listener to the task editor. Removing observer notifications also calls
 * the TaskEditor's own removal, and leaving the observers first drops the current or substituted
 * user's "90-Observer" role from the card roles frame. Both then run the inherited handling.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.gui.processaction.task.TaskAccessData;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;

public class TaskEditorActionsFrameListener extends TaskActionsFrameListener {

    protected CardRolesFrame cardRolesFrame;

    public TaskEditorActionsFrameListener(Window.Editor editor, CardRolesFrame cardRolesFrame, TaskAccessData accessData) {
        super(editor, accessData);

        this.cardRolesFrame = cardRolesFrame;
    }

    /**
     * The editor passed to the constructor must be a TaskEditor, or this cast fails.
     */
    @Override
    protected void handleRemoveObserversNotifications() {
        ((TaskEditor)editor).removeObserversNotifications();
        super.handleRemoveObserversNotifications();
    }

    @Override
    protected void handleDeleteFromObservers() {
        cardRolesFrame.removeProcActor("90-Observer", userSession.getCurrentOrSubstitutedUser());
        super.handleDeleteFromObservers();
    }
}
