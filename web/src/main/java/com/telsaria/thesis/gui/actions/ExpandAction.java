/*
 * Table action that alternately expands and collapses every group or tree node of the table it was
 * built for.
 */
package com.telsaria.thesis.gui.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TreeTable;

public class ExpandAction extends AbstractAction {

	/**
	 * Resolved from the bean container when the action is constructed; it supplies the description
	 * text.
	 */
	protected Messages messages = AppBeans.get(Messages.NAME);

    public static final String ACTION_ID = "expand";

    /**
     * Tracks only this action's own clicks: it is false at the start, so the first click expands,
     * and expanding or collapsing the table by other means does not change it.
     */
    protected boolean treeExpanded = false;
    /**
     * Always a GroupTable or a TreeTable, because only those constructors exist; actionPerform
     * relies on this when it casts in the else branches.
     */
    protected final Table owner;
    
    public ExpandAction(GroupTable owner) {
        this(owner, ACTION_ID);
    }

    public ExpandAction(GroupTable owner, String id) {
        super(id);
        this.owner = owner;
        this.icon = "icons/expand.png";
    }
    
    public ExpandAction(TreeTable owner) {
        this(owner, ACTION_ID);
    }

    public ExpandAction(TreeTable owner, String id) {
        super(id);
        this.owner = owner;
        this.icon = "icons/expand.png";
    }

    @Override
    public void actionPerform(Component component) {
        if (treeExpanded) {
            if (owner instanceof GroupTable) {
                ((GroupTable) owner).collapseAll();
            } else {
                ((TreeTable) owner).collapseAll();
            }
        } else {
            if (owner instanceof GroupTable) {
                ((GroupTable) owner).expandAll();
            } else {
                ((TreeTable) owner).expandAll();
            }
        }
        treeExpanded = !treeExpanded;
    }

    @Override
    public String getCaption() {
        // An empty caption leaves only the icon set in the constructor; the words come from
        // getDescription, which looks up the key "expand" in this class's message pack.
        return "";
    }

    @Override
    public String getDescription() {
        return messages.getMessage(ExpandAction.class, ACTION_ID);
    }
}
