/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.sys;

import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.gui.components.Frame;

/**
 * Fills the {@code @Inject}/{@code @Named} fields of a companion (a helper object working for a frame) as a
 * controller's are filled: components, actions and datasources of the frame, the frame's parameters, and beans
 * (through the bean locator when one is set).
 */
public class CompanionDependencyInjector extends ControllerDependencyInjector {

    protected BeanLocator beanLocator;

    public CompanionDependencyInjector(Frame frame, Object companion) {
        super(companion, frame, frame.getContext() == null ? null : frame.getContext().getParams());
    }

    public void setBeanLocator(BeanLocator beanLocator) {
        this.beanLocator = beanLocator;
    }

    @Override
    protected Object resolve(Class<?> type, String name) {
        Object value = super.resolve(type, name);
        if (value == null && beanLocator != null && !isFrameMember(type)) {
            try {
                value = beanLocator.get(type);
            } catch (RuntimeException e) {
                value = null;
            }
        }
        return value;
    }

    protected boolean isFrameMember(Class<?> type) {
        return com.telsaria.cuba.gui.components.Component.class.isAssignableFrom(type)
                || com.telsaria.cuba.gui.components.Action.class.isAssignableFrom(type)
                || com.telsaria.cuba.gui.data.Datasource.class.isAssignableFrom(type)
                || com.telsaria.cuba.gui.data.DsContext.class.isAssignableFrom(type);
    }
}
