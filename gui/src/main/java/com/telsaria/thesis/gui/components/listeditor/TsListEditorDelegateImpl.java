/*
 * Redirects the list editor to a substitute popup screen.
 */
package com.telsaria.thesis.gui.components.listeditor;

import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.listeditor.ListEditorDelegateImpl;

public class TsListEditorDelegateImpl<V> extends ListEditorDelegateImpl<V> {

    @Override
    public void setOptions(Options<V> options) {
        super.setOptions(options);
    }

    @Override
    protected void openEditor() {
        // Only the stock id is replaced, so a custom id set by the caller is kept.
        if ("list-editor-popup".equals(editorWindowId)) {
            editorWindowId = "ts-list-editor-popup";
        }
        super.openEditor();
    }
}
