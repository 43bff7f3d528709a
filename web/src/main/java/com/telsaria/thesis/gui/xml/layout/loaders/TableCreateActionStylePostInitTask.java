/*
 * Post-init task that takes a table's create actions out of the primary style. For each create
 * action, every WebButton owning it loses the "c-primary-action" style and also its icon when that
 * icon equals the action's, and the action is then marked non-primary. It runs after the screen is
 * built, so buttons bound to the actions already exist.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionOwner;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.ListAction;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.web.gui.components.WebButton;
import com.telsaria.thesis.web.util.ActionUtils;

import java.util.Collection;

import javax.annotation.Nonnull;

public class TableCreateActionStylePostInitTask implements ComponentLoader.PostInitTask {

    protected Table table;

    public TableCreateActionStylePostInitTask(Table table) {
        this.table = table;
    }

    @Override
    public void execute(@Nonnull ComponentLoader.ComponentContext context, @Nonnull Frame window) {
        for (Action action : table.getActions()) {
            // Whether an action counts as a create action is decided by
            // ActionUtils.isCreateAction.
            if (ActionUtils.isCreateAction(action)) {
                Collection<ActionOwner> owners = action.getOwners();
                for (ActionOwner owner : owners) {
                    if (owner instanceof WebButton) {
                        ((WebButton) owner).removeStyleName("c-primary-action");
                        // Only an icon equal to the action's icon is cleared; a button with a
                        // different icon keeps it.
                        if (((WebButton) owner).getIcon() != null && ((WebButton) owner).getIcon().equals(action.getIcon())) {
                            ((WebButton) owner).setIcon(null);
                        }
                    }
                }
                ((ListAction) action).setPrimary(false);
            }
        }
    }
}
