/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.TreeTable;

/** Loads a {@code TreeTable} element. */
public class TreeTableLoader extends AbstractTableLoader<TreeTable> {

    @Override
    public void createComponent() {
        resultComponent = (TreeTable) factory.createComponent(TreeTable.NAME);
        loadId(resultComponent, element);
    }
}
