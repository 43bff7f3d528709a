/*
 * Checked state lives in this class's own set and is mirrored onto the action buttons through the
 * "checked" style. The id-based methods look the action up and do nothing when getAction gives
 * null. addFilterMaxResultsActions needs setFilter and setBeanLocator called before it. It adds
 * row-count actions that behave as a radio group, and none of them is checked until one is
 * performed.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings popup of a table: checkable actions (shown with the "checked" style) and, tied to
 * the table's filter, the choice of how many rows the filter loads.
 */
public class WebTableSettingsPopupButton extends WebFilterPopupButton implements TableSettingsPopupButton {

    /**
     * Each count becomes an action whose id is the prefix plus the count, e.g. 100 gives
     * "maxResults100".
     */
    protected static final int[] MAX_RESULTS = {20, 50, 100, 500, 1000};
    protected static final String MAX_RESULTS_ACTION_PREFIX = "maxResults";

    protected Filter filter;
    protected ListComponent owner;
    protected BeanLocator beanLocator;
    /**
     * Because this is a set, checking an action twice keeps a single entry, and unchecking an
     * action that is not checked changes nothing.
     */
    protected final Set<Action> checkedActions = new HashSet<>();

    public void setBeanLocator(BeanLocator beanLocator) {
        this.beanLocator = beanLocator;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public ListComponent getOwner() {
        return owner;
    }

    @Override
    public void setOwner(ListComponent owner) {
        this.owner = owner;
    }

    @Override
    public void toggleCheck(Action action) {
        // For an unknown action isChecked is false, so this becomes setChecked(null, true), which
        // returns at once.
        setChecked(action, !isChecked(action));
    }

    @Override
    public void toggleCheck(String actionId) {
        toggleCheck(getAction(actionId));
    }

    @Override
    public void setChecked(Action action, boolean checked) {
        if (action == null) {
            return;
        }
        if (checked) {
            checkedActions.add(action);
        } else {
            checkedActions.remove(action);
        }
        // An action with no button only changes the set, and the style is touched only when a
        // button exists.
        CubaButton button = actionButtons.get(action);
        if (button != null) {
            if (checked) {
                button.addStyleName("checked");
            } else {
                button.removeStyleName("checked");
            }
        }
    }

    @Override
    public void setChecked(String actionId, boolean checked) {
        setChecked(getAction(actionId), checked);
    }

    @Override
    public boolean isChecked(Action action) {
        return checkedActions.contains(action);
    }

    @Override
    public boolean isChecked(String actionId) {
        return isChecked(getAction(actionId));
    }

    /** One checkable action per row count; the checked one is the count the filter loads. */
    @Override
    public void addFilterMaxResultsActions() {
        // Without a filter there is nothing to limit, so no separator and no actions are added.
        if (filter == null) {
            return;
        }
        Messages messages = beanLocator.get(Messages.NAME);
        addSeparator();
        for (int maxResults : MAX_RESULTS) {
            String id = MAX_RESULTS_ACTION_PREFIX + maxResults;
            // Ids already present are skipped, so calling this again adds no duplicate actions.
            if (getAction(id) != null) {
                continue;
            }
            addAction(new AbstractAction(id) {
                @Override
                public String getCaption() {
                    // The caption is formatted on every call from the "maxResults" message with
                    // this action's count.
                    return messages.formatMessage(WebTableSettingsPopupButton.class, "maxResults", maxResults);
                }

                @Override
                public void actionPerform(Component component) {
                    // The chosen count is checked and all four others are unchecked, e.g. picking
                    // 100 checks "maxResults100" and unchecks 20, 50, 500 and 1000.
                    for (int other : MAX_RESULTS) {
                        setChecked(MAX_RESULTS_ACTION_PREFIX + other, other == maxResults);
                    }
                    filter.setMaxResults(maxResults);
                    filter.apply(false);
                }
            });
        }
    }
}
