/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Table;

/** Loads a {@code Table} element. */
public class TableLoader extends AbstractTableLoader<Table> {

    @Override
    public void createComponent() {
        resultComponent = (Table) factory.createComponent(Table.NAME);
        loadId(resultComponent, element);
    }
}
