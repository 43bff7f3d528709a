/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.components.mainwindow.AppMenu;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.MenuBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** The main menu over a Vaadin menu bar: items are made, then added at the top or under another item. */
public class WebAppMenu extends WebAbstractComponent<MenuBar> implements AppMenu {

    protected final List<MenuItem> rootItems = new ArrayList<>();

    public WebAppMenu() {
        component = new MenuBar();
        component.addStyleName("c-main-menu");
    }

    /** Makes an item (not yet in the menu) that runs the command when chosen. */
    public MenuItem createMenuItem(String id, String caption, String icon, Consumer<MenuItem> command) {
        return new MenuItem(id, caption, icon, command);
    }

    public void addMenuItem(MenuItem menuItem) {
        menuItem.vaadinItem = component.addItem(menuItem.caption, toResource(menuItem.icon), toCommand(menuItem));
        rootItems.add(menuItem);
        menuItem.children.forEach(child -> menuItem.attach(child));
    }

    protected static ThemeResource toResource(String icon) {
        return icon == null || icon.isEmpty() ? null : new ThemeResource(icon);
    }

    protected static MenuBar.Command toCommand(MenuItem item) {
        return item.command == null ? null : selected -> item.command.accept(item);
    }

    /** An item of the menu, with its children. */
    public static class MenuItem {
        protected final String id;
        protected String caption;
        protected final String icon;
        protected final Consumer<MenuItem> command;
        protected final List<MenuItem> children = new ArrayList<>();
        protected MenuBar.MenuItem vaadinItem;

        public MenuItem(String id, String caption, String icon, Consumer<MenuItem> command) {
            this.id = id;
            this.caption = caption;
            this.icon = icon;
            this.command = command;
        }

        public String getId() {
            return id;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
            if (vaadinItem != null) {
                vaadinItem.setText(caption);
            }
        }

        public Consumer<MenuItem> getCommand() {
            return command;
        }

        public List<MenuItem> getChildren() {
            return Collections.unmodifiableList(children);
        }

        public void addChildItem(MenuItem child) {
            children.add(child);
            if (vaadinItem != null) {
                attach(child);
            }
        }

        protected void attach(MenuItem child) {
            child.vaadinItem = vaadinItem.addItem(child.caption, toResource(child.icon), toCommand(child));
            child.children.forEach(child::attach);
        }
    }
}
