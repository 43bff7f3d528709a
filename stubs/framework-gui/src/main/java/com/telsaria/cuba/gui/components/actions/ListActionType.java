/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

/** The standard list actions and their ids. */
public enum ListActionType {
    CREATE("create"), EDIT("edit"), REMOVE("remove"), REFRESH("refresh"), ADD("add"), EXCLUDE("exclude"), EXCEL("excel");

    private final String id;

    ListActionType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
