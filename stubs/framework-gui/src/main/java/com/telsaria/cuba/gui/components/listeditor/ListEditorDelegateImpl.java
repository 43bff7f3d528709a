/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.listeditor;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.data.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The logic of a list editor field: its values, options and the editor popup ("list-editor-popup"). */
public class ListEditorDelegateImpl<V> {

    protected String editorWindowId = "list-editor-popup";
    protected Options<V> options;
    protected List<V> value = new ArrayList<>();
    protected Frame frame;

    public void setOptions(Options<V> options) {
        this.options = options;
    }

    public Options<V> getOptions() {
        return options;
    }

    public List<V> getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public void setValue(List<V> value) {
        this.value = value == null ? new ArrayList<>() : new ArrayList<>(value);
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    /** Opens the editor popup; its committed values become the field's value. */
    @SuppressWarnings("unchecked")
    protected void openEditor() {
        Map<String, Object> params = new HashMap<>();
        params.put("values", value);
        params.put("options", options);
        Window window = frame.openWindow(editorWindowId, WindowManager.OpenType.DIALOG, params);
        window.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId) && window instanceof ListEditorPopupWindow) {
                setValue((List<V>) (List) ((ListEditorPopupWindow) window).getValue());
            }
        });
    }
}
