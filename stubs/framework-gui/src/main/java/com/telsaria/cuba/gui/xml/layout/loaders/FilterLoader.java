/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.data.CollectionDatasource;

/**
 * Loads a {@code filter} element: its datasource, and after the screen is loaded the component
 * its results are shown in ({@code applyTo}).
 */
public class FilterLoader extends AbstractComponentLoader<Filter> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(Filter.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        assignFrame(resultComponent);
        loadCommon(resultComponent, element);
        loadCaption(resultComponent, element);

        String datasource = element.attributeValue("datasource");
        if (datasource != null) {
            resultComponent.setDatasource((CollectionDatasource) getComponentContext().getDsContext().get(datasource));
        }

        String applyTo = element.attributeValue("applyTo");
        if (applyTo != null) {
            getComponentContext().addPostInitTask((context, window) -> {
                Component component = window.getComponent(applyTo);
                if (component == null) {
                    throw new IllegalStateException("No component " + applyTo + " to apply the filter to");
                }
                resultComponent.setApplyTo(component);
            });
        }
        getComponentContext().addPostInitTask((context, window) -> resultComponent.loadFiltersAndApplyDefault());
    }
}
