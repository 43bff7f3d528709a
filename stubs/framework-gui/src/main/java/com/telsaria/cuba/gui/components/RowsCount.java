/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The paging bar of a table. */
public interface RowsCount extends Component.BelongToFrame {

    String NAME = "rowsCount";

    Table getOwner();

    void setOwner(Table owner);
}
