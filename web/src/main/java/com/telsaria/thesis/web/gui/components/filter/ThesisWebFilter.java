/*
 * Web filter component that forwards the Thesis filter operations to its delegate, casting it to
 * ThesisFilterDelegate on each call. The injected delegate must implement that interface, or each
 * of these calls throws ClassCastException.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.filter.FilterDelegate;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.thesis.gui.components.ThesisFilter;

import java.util.List;

import javax.inject.Inject;

public class ThesisWebFilter extends WebFilter implements ThesisFilter {

    /**
     * Returns the delegate's list as it is; no copy is made here.
     */
    @Override
    public List<AbstractCondition> getConditions() {
        return ((ThesisFilterDelegate) delegate).getConditions();
    }

    /**
     * The delegate is injected through this setter; after the base setup runs, the
     * c-generic-filter style is removed from the component.
     */
    @Inject
    @Override
    protected void setDelegate(FilterDelegate delegate) {
        super.setDelegate(delegate);
        component.removeStyleName("c-generic-filter");
    }

    @Override
    public void setSimpleModeAvailable(boolean available) {
        ((ThesisFilterDelegate) delegate).setSimpleModeAvailable(available);
    }

    @Override
    public void setSimpleSearchFilterAvailable(boolean available) {
        ((ThesisFilterDelegate) delegate).setSimpleSearchFilterAvailable(available);
    }

    @Override
    public void applyDefaultFilterMode() {
        ((ThesisFilterDelegate) delegate).applyDefaultFilterMode();
    }

    @Override
    public String getFilterName() {
        return ((ThesisFilterDelegate) delegate).getFilterName();
    }

    @Override
    public void setFtsButtonAction(Action ftsButtonAction) {
        ((ThesisFilterDelegate) delegate).setFtsButtonAction(ftsButtonAction);
    }

    @Override
    public void setFtsButtonVisible(boolean visible) {
        ((ThesisFilterDelegate) delegate).setFtsButtonVisible(visible);
    }

    @Override
    public void setFtsExplicitlyEnabledForEntity(boolean enabled) {
        ((ThesisFilterDelegate) delegate).setFtsExplicitlyEnabledForEntity(enabled);
    }
}
