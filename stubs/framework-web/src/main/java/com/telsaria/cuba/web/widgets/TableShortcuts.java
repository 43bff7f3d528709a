/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.annotations.JavaScript;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.shared.JavaScriptExtensionState;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The shortcut listeners of a table, acting only while the focus is in the table: a Vaadin component's own shortcut
 * listeners act on the whole page (Vaadin 8 scopes them to a panel or window only), so the table's Ctrl+A would take
 * a text field's select-all. The browser sends the keys pressed in the table (tableShortcuts.js; not those typed in
 * an editable cell's field), each with its modifiers; the listeners of those keys are run.
 */
@JavaScript("tableShortcuts.js")
public class TableShortcuts extends AbstractJavaScriptExtension {

    protected final List<ShortcutListener> listeners = new ArrayList<>();

    public TableShortcuts(AbstractComponent table) {
        extend(table);
        addFunction("shortcut", arguments -> {
            for (ShortcutListener listener : new ArrayList<>(listeners)) {
                if (key(listener).equals(arguments.getString(0))) {
                    listener.handleAction(table, table);
                }
            }
        });
    }

    public Registration add(ShortcutListener listener) {
        listeners.add(listener);
        getState().keys.add(key(listener));
        return () -> remove(listener);
    }

    public void remove(ShortcutListener listener) {
        if (listeners.remove(listener)) {
            getState().keys.remove(key(listener));
        }
    }

    /** The key code and the modifiers' codes in ascending order, as the browser's script sends them: "65,17". */
    protected static String key(ShortcutListener listener) {
        return listener.getKeyCode() + IntStream.of(listener.getModifiers()).sorted()
                .mapToObj(modifier -> "," + modifier).collect(Collectors.joining());
    }

    @Override
    protected TableShortcutsState getState() {
        return (TableShortcutsState) super.getState();
    }

    public static class TableShortcutsState extends JavaScriptExtensionState {
        public List<String> keys = new ArrayList<>();
    }
}
