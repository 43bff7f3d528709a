package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.List;

public interface ThesisFilter extends Filter {

    /**
     * @return Direct access to current filter conditions.
     */
    List<AbstractCondition> getConditions();

    /**
     * Simple mode means filter without actual filter component but only 'Apply' and 'Save' buttons.
     * If set to false, only advanced mode (generic filter) will be available.
     *
     * @param simpleModeAvailable If true, simple mode is available
     */
    void setSimpleModeAvailable(boolean simpleModeAvailable);

    /**
     * Free text search availability.
     *
     * @param simpleSearchFilterAvailable If true, free text search is available
     */
    void setSimpleSearchFilterAvailable(boolean simpleSearchFilterAvailable);

    /**
     * Switches the filter to its configured default mode.
     */
    void applyDefaultFilterMode();

    String getFilterName();

    void setFtsButtonAction(Action action);
    /**
     * Controls the full-text search button.
     */
    void setFtsButtonVisible(boolean visible);

    /**
     * Overrides whether full-text search is explicitly enabled for the filtered entity.
     */
    void setFtsExplicitlyEnabledForEntity(boolean ftsExplicitlyEnabled);
}
