/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.config;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Element;

/**
 * The main menu: on first use it reads the menu XML files the application property "cuba.menuConfig"
 * lists (menu elements holding item and menu elements, each with an id; include elements are followed;
 * a later file's menu of an existing id adds to it). Captions are the main messages "menu-config.&lt;id&gt;".
 */
public class MenuConfig {

    public static final String NAME = "cuba_MenuConfig";

    public static final String MENU_CONFIG_XML_PROP = "cuba.menuConfig";

    protected final List<MenuItem> rootItems = new ArrayList<>();
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();
    protected volatile boolean initialized;

    /** The caption of a menu item. */
    public static String getMenuItemCaption(String id) {
        Messages messages = AppBeans.get(Messages.NAME);
        return messages.getMainMessage("menu-config." + id);
    }

    protected void checkInitialized() {
        if (!initialized) {
            lock.readLock().unlock();
            lock.writeLock().lock();
            try {
                if (!initialized) {
                    init();
                    initialized = true;
                }
            } finally {
                lock.readLock().lock();
                lock.writeLock().unlock();
            }
        }
    }

    protected void init() {
        rootItems.clear();
        for (Element root : ConfigXmlReader.readRoots(MENU_CONFIG_XML_PROP)) {
            loadItems(root, null, rootItems);
        }
    }

    protected void loadItems(Element parentElement, MenuItem parent, List<MenuItem> items) {
        for (Element element : parentElement.elements()) {
            if (!"menu".equals(element.getName()) && !"item".equals(element.getName())) {
                continue;
            }
            String id = element.attributeValue("id");
            MenuItem item = null;
            for (MenuItem existing : items) {
                if (existing.getId() != null && existing.getId().equals(id) && existing.isMenu()) {
                    item = existing;
                }
            }
            if (item == null) {
                item = new MenuItem(parent, id, element);
                items.add(item);
            }
            loadItems(element, item, item.getChildren());
        }
    }

    public List<MenuItem> getRootItems() {
        lock.readLock().lock();
        try {
            checkInitialized();
            return Collections.unmodifiableList(rootItems);
        } finally {
            lock.readLock().unlock();
        }
    }
}
