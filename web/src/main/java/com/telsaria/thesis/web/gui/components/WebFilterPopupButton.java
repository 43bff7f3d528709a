/*
 * Extends the popup button so its popup layout can also hold separator labels, information labels
 * and action rows that pair a button with extra components. Each add works only when the popup
 * content is a Vaadin Layout and otherwise does nothing. The labels and separators lists record
 * what was added so it can be removed later. actionToLayout links actions added with components to
 * their row, so removeAction detaches the whole row itself and leaves other actions to the
 * superclass.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionOwner;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.thesis.gui.components.FilterPopupButton;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Component represents a popup button.
 * This component has the ability to add/remove the Separators and Information labels.
 * See FilterPopupButton to get detailed info.
 */
public class WebFilterPopupButton extends WebPopupButton implements FilterPopupButton {

    /**
     * Labels added while the popup was a Layout; removeLabel acts only on these.
     */
    protected List<Label> labels = new ArrayList<>();
    /**
     * Separators in insertion order; removeSeparator addresses them by their index in this list.
     */
    protected List<com.vaadin.ui.Label> separators = new ArrayList<>();
    protected Map<Action, Layout> actionToLayout = new HashMap<>();

    @Override
    public void addSeparator() {
        if (vPopupComponent instanceof Layout) {
            com.vaadin.ui.Label separator = createSeparatorLabel();
            separators.add(separator);
            ((Layout) vPopupComponent).addComponent(separator);
        }
    }

    @Override
    public void addLabel(Label label) {
        if (vPopupComponent instanceof Layout) {
            // Recorded only when the label is actually added, so removeLabel ignores labels from
            // calls that did nothing.
            labels.add(label);
            ((Layout) vPopupComponent).addComponent(WebComponentsHelper.unwrap(label));
        }
    }

    @Override
    public void removeLabel(Label label) {
        if (labels.remove(label) && vPopupComponent instanceof Layout) {
            ((Layout) vPopupComponent).removeComponent(WebComponentsHelper.unwrap(label));
            // Marks the button for repaint so the removal reaches the client.
            component.markAsDirty();
        }
    }

    @Override
    public void removeAllLabels() {
        // Iterates a copy because removeLabel removes entries from labels.
        for (Label label : new ArrayList<>(labels)) {
            removeLabel(label);
        }
    }

    private com.vaadin.ui.Label createSeparatorLabel() {
        com.vaadin.ui.Label separator = new com.vaadin.ui.Label();
        separator.addStyleName("thesis-popupbutton-separator");
        return separator;
    }

    @Override
    public void removeSeparator(int indexOf) {
        // The index counts separators only, so 0 is the first separator added. An out-of-range
        // index throws from List.get before anything changes.
        com.vaadin.ui.Label separator = separators.get(indexOf);
        separators.remove(separator);
        if (vPopupComponent instanceof Layout) {
            ((Layout) vPopupComponent).removeComponent(separator);
            component.markAsDirty();
        }
    }

    @Override
    public void removeAllSeparators() {
        if ((vPopupComponent instanceof Layout) && !separators.isEmpty()) {
            Layout layout = ((Layout) vPopupComponent);
            for (com.vaadin.ui.Label separator : new ArrayList<>(separators)) {
                layout.removeComponent(separator);
            }
            component.markAsDirty();
        }
        // Cleared even when the popup is not a Layout.
        separators.clear();
    }

    @Override
    public void addAction(Action action) {
        Preconditions.checkNotNullArgument(action, "action must be non null");

        if (vPopupComponent instanceof Layout) {
            CubaButton button = createActionButton(action);

            ((Layout) vPopupComponent).addComponent(button);
            component.markAsDirty();

            // Registered in the superclass structures only after the button is in the layout, and
            // only if it was added.
            actionOrder.add(action);
            actionButtons.put(action, button);

            actionsPermissions.apply(action);
        }
    }

    @Override
    public void addAction(Action action, Component... components) {
        Preconditions.checkNotNullArgument(action, "action must be non null");

        if (vPopupComponent instanceof Layout) {
            CubaButton button = createActionButton(action);

            HorizontalLayout actionButtonLayout = new HorizontalLayout(button);

            // Extra components follow the button in the given order; with none, the row holds only
            // the button.
            for (Component c : components) {
                actionButtonLayout.addComponent(WebComponentsHelper.unwrap(c));
            }
            actionButtonLayout.setSizeFull();
            actionButtonLayout.setSpacing(true);

            actionButtonLayout.addStyleName("thesis-popupbutton-action-layout");

            ((Layout) vPopupComponent).addComponent(actionButtonLayout);
            // The button is registered in actionButtons so removeAction can match it to an owner
            // and detach it along with the row.
            actionToLayout.put(action, actionButtonLayout);
            actionButtons.put(action, button);
            component.markAsDirty();

            actionOrder.add(action);
            actionsPermissions.apply(action);
        }
    }

    @Override
    public void removeAction(@Nullable Action action) {
        if (action == null)
            return;
        if (!actionToLayout.containsKey(action)) {
            super.removeAction(action);
        } else {
            // Nothing happens unless the popup is a Layout and the action was in actionOrder;
            // otherwise the maps keep their entries.
            if ((vPopupComponent instanceof Layout) && actionOrder.remove(action)) {
                // Iterates a copy of the owners so an owner can be detached during the loop. Only
                // the button created for this action is detached, and other owners keep the
                // action.
                for (ActionOwner owner : new LinkedList<>(action.getOwners())) {
                    if (owner.equals(actionButtons.get(action))) {
                        owner.setAction(null);
                    }
                }
                ((Layout) vPopupComponent).removeComponent(actionToLayout.get(action));
                actionToLayout.remove(action);
                actionButtons.remove(action);
            }
        }
    }
}
