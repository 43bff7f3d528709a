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
    protected com.telsaria.cuba.gui.components.HBoxLayout layout;
    protected com.telsaria.cuba.gui.components.TextField<String> displayValuesField;
    protected java.util.function.Consumer<List<V>> valueChangeListener;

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
        refreshDisplayValue();
        if (valueChangeListener != null) {
            valueChangeListener.accept(this.value);
        }
    }

    /** Told of each new value (the field the delegate works for). */
    public void setValueChangeListener(java.util.function.Consumer<List<V>> valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    /** The field's layout: the values as text and the button that opens the editor popup. */
    public com.telsaria.cuba.gui.components.HBoxLayout getLayout() {
        if (layout == null) {
            com.telsaria.cuba.gui.UiComponents uiComponents =
                    com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.gui.UiComponents.NAME);
            layout = uiComponents.create(com.telsaria.cuba.gui.components.HBoxLayout.NAME);
            displayValuesField = uiComponents.create(com.telsaria.cuba.gui.components.TextField.NAME);
            displayValuesField.setEditable(false);
            layout.add(displayValuesField);
            layout.expand(displayValuesField);
            com.telsaria.cuba.gui.components.Button button =
                    uiComponents.create(com.telsaria.cuba.gui.components.Button.NAME);
            button.setStyleName("c-listeditor-button");
            button.setCaption("...");
            button.addClickListener(e -> openEditor());
            layout.add(button);
            refreshDisplayValue();
        }
        return layout;
    }

    protected void refreshDisplayValue() {
        if (displayValuesField != null) {
            StringBuilder text = new StringBuilder();
            for (V v : value) {
                text.append(text.length() > 0 ? ", " : "")
                        .append(v instanceof com.telsaria.chile.core.model.Instance
                                ? ((com.telsaria.chile.core.model.Instance) v).getInstanceName() : String.valueOf(v));
            }
            displayValuesField.setValue(text.toString());
        }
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
