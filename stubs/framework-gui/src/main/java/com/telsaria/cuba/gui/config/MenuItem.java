/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.config;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/** An item of the main menu: a menu of items or an item that opens the screen of its id (or its "screen"). */
public class MenuItem {

    protected final MenuItem parent;
    protected final String id;
    protected final Element descriptor;
    protected final List<MenuItem> children = new ArrayList<>();

    public MenuItem(MenuItem parent, String id, Element descriptor) {
        this.parent = parent;
        this.id = id;
        this.descriptor = descriptor;
    }

    public String getId() {
        return id;
    }

    public MenuItem getParent() {
        return parent;
    }

    public List<MenuItem> getChildren() {
        return children;
    }

    /** The screen the item opens: its "screen" attribute, else its id. */
    public String getScreen() {
        String screen = descriptor == null ? null : descriptor.attributeValue("screen");
        return screen != null ? screen : id;
    }

    public boolean isMenu() {
        return descriptor != null && "menu".equals(descriptor.getName());
    }
}
