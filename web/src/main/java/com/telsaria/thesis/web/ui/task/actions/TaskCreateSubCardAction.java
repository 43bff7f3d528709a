/*
 * Creates a sub-card from a list only when the list's datasource has a current item; it then
 * forwards to a prototype thesis_CreateSubCardAction bean, and otherwise shows a humanized notice
 * asking for a parent task.
 */
package com.telsaria.thesis.web.ui.task.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;

public class TaskCreateSubCardAction extends AbstractAction {

    protected Messages messages = AppBeans.get(Messages.NAME);

    private ListComponent owner;

    private com.telsaria.cuba.gui.components.Action delegate;

    public TaskCreateSubCardAction(String id, ListComponent component) {
        super(id);
        this.owner = component;
        // The delegate is built once per action, with the same id and the owner frame's
        // controller, and each instance of this action gets its own prototype.
        this.delegate = AppBeans.getPrototype("thesis_CreateSubCardAction", id, owner.getFrame().getFrameOwner());
    }

    @Override
    public void actionPerform(Component component) {
        // The datasource's current item serves as the parent, and the clicked component is passed
        // to the delegate unchanged.
        Entity parentTask = owner.getDatasource().getItem();
        if (parentTask != null) {
            delegate.actionPerform(component);
        } else {
            owner.getFrame().showNotification(messages.getMessage(this.getClass(),
                            "selectParentTask.msg"),
                    Frame.NotificationType.HUMANIZED);
        }
    }
}
