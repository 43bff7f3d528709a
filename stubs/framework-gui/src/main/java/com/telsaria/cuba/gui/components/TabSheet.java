/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Collection;
import java.util.EventObject;
import java.util.function.Consumer;

/** Tabs, each holding one component. */
public interface TabSheet extends ComponentContainer, Component.BelongToFrame, Component.HasCaption, Component.HasIcon {

    String NAME = "tabSheet";

    Tab addTab(String name, Component component);

    void removeTab(String name);

    void removeAllTabs();

    Tab getSelectedTab();

    /** The selected tab. */
    default Tab getTab() {
        return getSelectedTab();
    }

    void setSelectedTab(Tab tab);

    void setSelectedTab(String name);

    Tab getTab(String name);

    /** Selects the tab of that name. */
    default void setTab(String name) {
        setSelectedTab(name);
    }

    default void setTab(Tab tab) {
        setSelectedTab(tab);
    }

    Component getTabComponent(String name);

    Collection<Tab> getTabs();

    boolean isTabCaptionsAsHtml();

    void setTabCaptionsAsHtml(boolean tabCaptionsAsHtml);

    boolean isTabsVisible();

    void setTabsVisible(boolean tabsVisible);

    com.telsaria.bali.events.Subscription addSelectedTabChangeListener(Consumer<SelectedTabChangeEvent> listener);

    void removeSelectedTabChangeListener(Consumer<SelectedTabChangeEvent> listener);

    /** One tab: its name, caption, state and closing behaviour. */
    interface Tab {
        String getName();

        void setName(String name);

        String getCaption();

        void setCaption(String caption);

        boolean isEnabled();

        void setEnabled(boolean enabled);

        boolean isVisible();

        void setVisible(boolean visible);

        boolean isClosable();

        void setClosable(boolean closable);

        void setCloseHandler(TabCloseHandler tabCloseHandler);

        String getStyleName();

        void setStyleName(String styleName);

        String getIcon();

        void setIcon(String icon);

        String getDescription();

        void setDescription(String description);

        Component getComponent();
    }

    @FunctionalInterface
    interface TabCloseHandler {
        void onTabClose(Tab tab);
    }

    class SelectedTabChangeEvent extends EventObject {
        private final Tab selectedTab;
        private final boolean userOriginated;

        public SelectedTabChangeEvent(TabSheet tabSheet, Tab selectedTab) {
            this(tabSheet, selectedTab, false);
        }

        public SelectedTabChangeEvent(TabSheet tabSheet, Tab selectedTab, boolean userOriginated) {
            super(tabSheet);
            this.selectedTab = selectedTab;
            this.userOriginated = userOriginated;
        }

        @Override
        public TabSheet getSource() {
            return (TabSheet) super.getSource();
        }

        public Tab getSelectedTab() {
            return selectedTab;
        }

        public boolean isUserOriginated() {
            return userOriginated;
        }
    }
}
