/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Map;

/** Picks the values of an "in list" filter parameter from the options of its datasource. */
public class InListParamEditor extends AbstractWindow {

    protected CollectionDatasource collectionDatasource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Object ds = params.get("collectionDatasource");
        if (ds instanceof CollectionDatasource) {
            collectionDatasource = (CollectionDatasource) ds;
        }
    }
}
