/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import org.dom4j.Element;

/** Loads a table: common attributes, actions, columns and its rows datasource. */
public abstract class AbstractTableLoader<T extends Table> extends AbstractComponentLoader<T> {

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        loadActions(resultComponent, element);
        String multiselect = element.attributeValue("multiselect");
        if (multiselect != null) {
            resultComponent.setMultiSelect(Boolean.parseBoolean(multiselect));
        }
        Element columns = element.element("columns");
        if (columns != null) {
            for (Element columnEl : columns.elements("column")) {
                Table.Column column = new Table.Column(columnEl.attributeValue("id"));
                String caption = columnEl.attributeValue("caption");
                if (caption != null) {
                    column.setCaption(loadResourceString(caption));
                }
                column.setXmlDescriptor(columnEl);
                resultComponent.addColumn(column);
            }
        }
        // A missing rows element or datasource is skipped silently here, while the framework table
        // loader throws for either.
        Element rows = element.element("rows");
        if (rows != null && getComponentContext() != null && getComponentContext().getDsContext() != null) {
            Datasource ds = getComponentContext().getDsContext().get(rows.attributeValue("datasource"));
            if (ds instanceof CollectionDatasource) {
                resultComponent.setDatasource((CollectionDatasource) ds);
            }
        }
    }
}
