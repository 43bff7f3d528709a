/*
 * Contract for a filter delegate that adds access to conditions, switching between full-text and
 * generic modes, control over the full-text button and simple modes, and custom filters that can
 * be added and removed at run time.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.filter.FilterDelegate;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.List;

public interface ThesisFilterDelegate extends FilterDelegate {

    List<AbstractCondition> getConditions();

    void setFtsButtonVisible(boolean visible);

    void selectFtsMode();

    void selectGenericMode();

    void applyDefaultFilterMode();

    void setSimpleModeAvailable(boolean available);

    void setSimpleSearchFilterAvailable(boolean available);

    String getFilterName();

    void setFtsButtonAction(Action ftsButtonAction);

    void setFtsExplicitlyEnabledForEntity(boolean enabled);

    void addDynamicCustomFilter(DynamicCustomFilter customFilter);

    /**
     * Removal is by component id, not by the filter object that was passed to add.
     */
    void removeDynamicCustomFilter(String componentId);
}
