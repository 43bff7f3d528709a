/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks the values of an "in list" filter parameter from the options of its datasource: the chosen values
 * (value to caption, "values" parameter) are edited on a copy that the caller reads when the window closes
 * with "commit".
 */
public class InListParamEditor extends AbstractWindow {

    protected CollectionDatasource collectionDatasource;

    protected Map<Object, String> values = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) {
        super.init(params);
        Object ds = params.get("collectionDatasource");
        if (ds instanceof CollectionDatasource) {
            collectionDatasource = (CollectionDatasource) ds;
        }
        Object initial = params.get("values");
        if (initial instanceof Map) {
            values = new LinkedHashMap<>((Map<Object, String>) initial);
        }
    }

    /** The chosen values with their captions. */
    public Map<Object, String> getValues() {
        return values;
    }
}
