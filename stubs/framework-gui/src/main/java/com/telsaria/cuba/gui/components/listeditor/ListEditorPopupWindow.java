/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.listeditor;

import com.telsaria.cuba.gui.components.AbstractWindow;

import java.util.ArrayList;
import java.util.List;

/** The popup of a list editor: the values being edited, handed back on commit. */
public class ListEditorPopupWindow extends AbstractWindow {

    protected final List<Object> values = new ArrayList<>();

    public List<Object> getValue() {
        return values;
    }

    public void commit() {
        close(COMMIT_ACTION_ID);
    }

    public void cancel() {
        close(CLOSE_ACTION_ID);
    }
}
