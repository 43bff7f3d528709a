/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.data.Datasource;

/** Loads a field: the common attributes, then its datasource and property. */
public abstract class AbstractFieldLoader<T extends Field> extends AbstractComponentLoader<T> {

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        loadDatasourceBinding(resultComponent);
    }

    protected void loadDatasourceBinding(T component) {
        Datasource ds = loadDatasource(element);
        String property = element.attributeValue("property");
        if (ds != null && property != null) {
            component.setDatasource(ds, property);
        }
    }
}
