/*
 * Extends the menu configuration so that, after the base initialization, the ids of all menu items
 * at every depth are collected into a set. getMenuScreens reads that set under the inherited read
 * lock after checkInitialized and returns an unmodifiable view of it.
 */
package com.telsaria.thesis.gui.config;

import com.google.common.collect.Sets;
import com.telsaria.cuba.gui.config.MenuConfig;
import com.telsaria.cuba.gui.config.MenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisMenuConfig extends MenuConfig {
    protected Set<String> menuScreens = Sets.newHashSet();

    @Override
    protected void init() {
        super.init();
        initMenuScreens();
    }

    protected void initMenuScreens() {
        // Cleared first so a repeated init keeps no ids from an earlier menu.
        menuScreens.clear();
        fillMenuScreens(rootItems, menuScreens);
    }

    /**
     * Depth-first walk; items with blank ids are skipped but their children are still visited, and
     * a null or empty list ends that branch.
     */
    protected void fillMenuScreens(List<MenuItem> menuItems, Set<String> menuScreens) {
        if (CollectionUtils.isEmpty(menuItems)) {
            return;
        }

        for (MenuItem menuItem : menuItems) {
            if (StringUtils.isNotBlank(menuItem.getId())) {
                menuScreens.add(menuItem.getId());
            }
            fillMenuScreens(menuItem.getChildren(), menuScreens);
        }
    }

    public Set<String> getMenuScreens() {
        lock.readLock().lock();
        try {
            checkInitialized();
            // A view, not a copy, so a later re-init shows through to callers.
            return Collections.unmodifiableSet(menuScreens);
        } finally {
            lock.readLock().unlock();
        }
    }
}
