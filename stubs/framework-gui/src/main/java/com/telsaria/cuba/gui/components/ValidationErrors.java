/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The errors a screen's validation collected, each with the component it concerns. */
public class ValidationErrors {

    public static class Item {
        public final Component component;
        public final String description;

        public Item(Component component, String description) {
            this.component = component;
            this.description = description;
        }

        public Component getComponent() {
            return component;
        }

        public String getDescription() {
            return description;
        }
    }

    protected final List<Item> items = new ArrayList<>();

    public void add(Component component, String description) {
        items.add(new Item(component, description));
    }

    public void add(String description) {
        add(null, description);
    }

    public void addAll(ValidationErrors errors) {
        items.addAll(errors.items);
    }

    public List<Item> getAll() {
        return Collections.unmodifiableList(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
