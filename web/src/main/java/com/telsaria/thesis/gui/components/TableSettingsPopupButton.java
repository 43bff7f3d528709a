/*
 * Filter popup button tied to a list component and its filter, both set through setters. Its
 * actions carry a checked state that can be read, set or toggled either through the Action itself
 * or through its id, and filter max-results actions can be added on request.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.ListComponent;

public interface TableSettingsPopupButton extends FilterPopupButton {

    String NAME = "tableSettings";

    Filter getFilter();
    void setFilter(Filter filter);

    ListComponent getOwner();
    void setOwner(ListComponent owner);

    void toggleCheck(Action action);

    void toggleCheck(String actionId);

    void setChecked(Action action, boolean checked);

    void setChecked(String actionId, boolean checked);

    boolean isChecked(Action action);

    boolean isChecked(String actionId);

    void addFilterMaxResultsActions();
}
