/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.GroupTable;

/** Loads a {@code GroupTable} element. */
public class GroupTableLoader extends AbstractTableLoader<GroupTable> {

    @Override
    public void createComponent() {
        resultComponent = (GroupTable) factory.createComponent(GroupTable.NAME);
        loadId(resultComponent, element);
    }
}
