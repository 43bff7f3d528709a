/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The framework's Vaadin tab sheet: tabs carry ids for the UI tests and close through the tab sheet behaviour. */
public class CubaTabSheet extends TabSheet implements HasTabSheetBehaviour {

    /**
     * The test and cuba ids are only kept in these maps and never reach the browser in this stub,
     * unlike the framework's tab sheet, which puts them on the tabs' client-side elements.
     */
    protected final Map<Tab, String> testIds = new HashMap<>();
    protected final Map<Tab, String> cubaIds = new HashMap<>();
    protected final Map<Component, String> tabIds = new HashMap<>();
    protected TabSheetBehaviour behaviour;
    // set from TabSheet's constructor, so it has no initializer
    protected CloseHandler tabCloseHandler;

    @Override
    public void setCloseHandler(CloseHandler handler) {
        super.setCloseHandler(handler);
        this.tabCloseHandler = handler;
    }
    /**
     * Handlers are only stored here and nothing asks them for actions, so no tab context menu
     * appears in this stub, unlike the framework's tab sheet, which shows their actions when a tab
     * is right-clicked.
     */
    protected final List<com.vaadin.event.Action.Handler> actionHandlers = new ArrayList<>();

    /** Adds a handler of the tabs' context menu actions (the target is the tab's content). */
    public void addActionHandler(com.vaadin.event.Action.Handler actionHandler) {
        actionHandlers.add(actionHandler);
    }

    public void removeActionHandler(com.vaadin.event.Action.Handler actionHandler) {
        actionHandlers.remove(actionHandler);
    }

    public void setTestId(Tab tab, String testId) {
        testIds.put(tab, testId);
    }

    public void setCubaId(Tab tab, String id) {
        cubaIds.put(tab, id);
    }

    public String getCubaId(Tab tab) {
        return cubaIds.get(tab);
    }

    public void setTabId(Component tabContent, String id) {
        tabIds.put(tabContent, id);
    }

    @Override
    public void removeComponent(Component c) {
        Tab tab = getTab(c);
        if (tab != null) {
            testIds.remove(tab);
            cubaIds.remove(tab);
        }
        tabIds.remove(c);
        super.removeComponent(c);
    }

    @Override
    public TabSheetBehaviour getTabSheetBehaviour() {
        if (behaviour == null) {
            behaviour = new TabSheetBehaviour() {
                @Override
                public Iterator<Component> getTabComponents() {
                    return CubaTabSheet.this.iterator();
                }

                @Override
                public String getTab(Component tabContent) {
                    String id = tabIds.get(tabContent);
                    if (id == null) {
                        Tab tab = CubaTabSheet.this.getTab(tabContent);
                        id = tab == null ? null : tab.getCaption();
                    }
                    return id;
                }

                @Override
                public Component getSelectedTab() {
                    return CubaTabSheet.this.getSelectedTab();
                }

                @Override
                public void setSelectedTab(Component tabContent) {
                    CubaTabSheet.this.setSelectedTab(tabContent);
                }

                @Override
                public void closeTab(Component tabContent) {
                    CubaTabSheet.this.closeTab(tabContent);
                }

                @Override
                public void closeOtherTabs(Component tabContent) {
                    List<Component> others = new ArrayList<>();
                    CubaTabSheet.this.iterator().forEachRemaining(c -> {
                        if (c != tabContent) {
                            others.add(c);
                        }
                    });
                    others.forEach(CubaTabSheet.this::closeTab);
                }

                @Override
                public void closeAllTabs() {
                    List<Component> all = new ArrayList<>();
                    CubaTabSheet.this.iterator().forEachRemaining(all::add);
                    all.forEach(CubaTabSheet.this::closeTab);
                }
            };
        }
        return behaviour;
    }

    /** Closes a tab as its close button does: through the close handler. */
    public void closeTab(Component tabContent) {
        tabCloseHandler.onTabClose(this, tabContent);
    }
}
