/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.web.widgets.CubaTable;

/** The table over the framework's Vaadin table. */
public class WebTable<E extends Entity> extends WebAbstractTable<CubaTable, E> {

    @Override
    protected CubaTable createComponent() {
        return new CubaTable();
    }
}
