/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.data.Datasource;

/** Loads a {@code label} element: its text (value attribute), HTML flag and binding. */
public class LabelLoader extends AbstractComponentLoader<Label> {

    @Override
    public void createComponent() {
        resultComponent = (Label) factory.createComponent(Label.NAME);
        loadId(resultComponent, element);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadComponent() {
        loadCommon(resultComponent, element);
        String value = element.attributeValue("value");
        if (value != null) {
            resultComponent.setValue(loadResourceString(value));
        }
        String htmlEnabled = element.attributeValue("htmlEnabled");
        if (htmlEnabled != null) {
            resultComponent.setHtmlEnabled(Boolean.parseBoolean(htmlEnabled));
        }
        Datasource ds = loadDatasource(element);
        String property = element.attributeValue("property");
        if (ds != null && property != null) {
            resultComponent.setDatasource(ds, property);
        }
    }
}
