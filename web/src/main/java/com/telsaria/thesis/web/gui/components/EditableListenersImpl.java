/*
 * Keeps a list of editable-state listeners and passes each editable change to all of them in
 * registration order.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.thesis.gui.components.EditableListeners;

import java.util.ArrayList;
import java.util.List;

public class EditableListenersImpl implements EditableListeners {
    protected final List<EditableListener> editableListeners = new ArrayList<>();

    public void addSetEditableListener(EditableListener editableListener) {
        // The list allows duplicates, so a listener added twice is notified twice. remove drops
        // only the first match.
        this.editableListeners.add(editableListener);
    }

    public void removeSetEditableListener(EditableListener editableListener) {
        this.editableListeners.remove(editableListener);
    }

    @Override
    public void notifyEditableListeners(boolean editable) {
        for (EditableListener editableListener : this.editableListeners) {
            editableListener.editableChanged(editable);
        }
    }
}
