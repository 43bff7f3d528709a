/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.web.widgets.CubaTabSheet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;


/** A tab sheet over the Vaadin tab sheet: each tab shows the Vaadin component of a framework component. */
public class WebTabSheet extends WebAbstractComponent<CubaTabSheet> implements TabSheet {

    protected final Map<String, Tab> tabs = new LinkedHashMap<>();
    protected final Map<com.vaadin.ui.Component, ComponentDescriptor> tabMapping = new LinkedHashMap<>();
    protected final List<Consumer<SelectedTabChangeEvent>> selectedTabChangeListeners = new ArrayList<>();

    public WebTabSheet() {
        component = createComponent();
        component.addSelectedTabChangeListener(event -> fireSelectedTabChanged(event.isUserOriginated()));
    }

    protected CubaTabSheet createComponent() {
        return new CubaTabSheet() {
            @Override
            public void setHeight(float height, Unit unit) {
                super.setHeight(height, unit);
                // the tabs fill a tab sheet of a set height, else take their components' height
                for (com.vaadin.ui.Component tab : this) {
                    tab.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
                }
            }
        };
    }

    protected void fireSelectedTabChanged(boolean userOriginated) {
        SelectedTabChangeEvent event = new SelectedTabChangeEvent(this, getSelectedTab(), userOriginated);
        for (Consumer<SelectedTabChangeEvent> listener : new ArrayList<>(selectedTabChangeListeners)) {
            listener.accept(event);
        }
    }

    @Override
    public TabSheet.Tab addTab(String name, Component childComponent) {
        if (tabs.containsKey(name)) {
            throw new IllegalArgumentException("Tab " + name + " already exists");
        }
        Tab tab = new Tab(this, name, childComponent);
        tabs.put(name, tab);
        com.vaadin.ui.Component tabComponent = WebComponentsHelper.getComposition(childComponent);
        // a tab fills a tab sheet of a set height, else takes its components' height
        tabComponent.setWidth(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        tabComponent.setHeight(component.getHeight() < 0 ? -1 : 100, component.getHeight() < 0
                ? com.vaadin.server.Sizeable.Unit.PIXELS : com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        tabMapping.put(tabComponent, new ComponentDescriptor(name, childComponent));
        component.addTab(tabComponent);
        component.setTabId(tabComponent, name);
        if (frame != null && childComponent instanceof BelongToFrame
                && ((BelongToFrame) childComponent).getFrame() == null) {
            ((BelongToFrame) childComponent).setFrame(frame);
        }
        childComponent.setParent(this);
        return tab;
    }

    @Override
    public void removeTab(String name) {
        Tab tab = tabs.remove(name);
        if (tab == null) {
            throw new IllegalStateException("Unable to find tab " + name);
        }
        com.vaadin.ui.Component tabComponent = WebComponentsHelper.getComposition(tab.getComponent());
        tabMapping.remove(tabComponent);
        component.removeComponent(tabComponent);
        tab.getComponent().setParent(null);
    }

    @Override
    public void removeAllTabs() {
        for (String name : new ArrayList<>(tabs.keySet())) {
            if (tabs.containsKey(name)) {
                removeTab(name);
            }
        }
    }

    @Override
    public TabSheet.Tab getSelectedTab() {
        ComponentDescriptor descriptor = tabMapping.get(component.getSelectedTab());
        return descriptor == null ? null : tabs.get(descriptor.name);
    }

    @Override
    public void setSelectedTab(TabSheet.Tab tab) {
        component.setSelectedTab((com.vaadin.ui.Component) WebComponentsHelper.getComposition(((Tab) tab).getComponent()));
    }

    @Override
    public void setSelectedTab(String name) {
        Tab tab = tabs.get(name);
        if (tab == null) {
            throw new IllegalArgumentException("Unable to find tab " + name);
        }
        setSelectedTab(tab);
    }

    @Override
    public TabSheet.Tab getTab(String name) {
        return tabs.get(name);
    }

    @Override
    public Component getTabComponent(String name) {
        Tab tab = tabs.get(name);
        return tab == null ? null : tab.getComponent();
    }

    @Override
    public Collection<TabSheet.Tab> getTabs() {
        return Collections.unmodifiableCollection(new ArrayList<>(tabs.values()));
    }

    @Override
    public boolean isTabCaptionsAsHtml() {
        return component.isTabCaptionsAsHtml();
    }

    @Override
    public void setTabCaptionsAsHtml(boolean tabCaptionsAsHtml) {
        component.setTabCaptionsAsHtml(tabCaptionsAsHtml);
    }

    @Override
    public boolean isTabsVisible() {
        return component.isTabsVisible();
    }

    @Override
    public void setTabsVisible(boolean tabsVisible) {
        component.setTabsVisible(tabsVisible);
    }

    @Override
    public Subscription addSelectedTabChangeListener(Consumer<SelectedTabChangeEvent> listener) {
        selectedTabChangeListeners.add(listener);
        return () -> removeSelectedTabChangeListener(listener);
    }

    @Override
    public void removeSelectedTabChangeListener(Consumer<SelectedTabChangeEvent> listener) {
        selectedTabChangeListeners.remove(listener);
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        for (ComponentDescriptor descriptor : tabMapping.values()) {
            if (descriptor.component instanceof BelongToFrame
                    && ((BelongToFrame) descriptor.component).getFrame() == null) {
                ((BelongToFrame) descriptor.component).setFrame(frame);
            }
        }
    }

    // the tabs' components are the tab sheet's own

    @Override
    public void add(Component childComponent) {
        addTab(childComponent.getId(), childComponent);
    }

    @Override
    public void remove(Component childComponent) {
        ComponentDescriptor descriptor = tabMapping.get(WebComponentsHelper.getComposition(childComponent));
        if (descriptor != null) {
            removeTab(descriptor.name);
        }
    }

    @Override
    public void removeAll() {
        removeAllTabs();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Component> T getComponent(String id) {
        Component own = getOwnComponent(id);
        if (own != null) {
            return (T) own;
        }
        for (ComponentDescriptor descriptor : tabMapping.values()) {
            if (descriptor.component instanceof Container) {
                Component nested = ((Container) descriptor.component).getComponent(id);
                if (nested != null) {
                    return (T) nested;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        List<Component> result = new ArrayList<>();
        tabMapping.values().forEach(d -> result.add(d.component));
        return result;
    }

    /** The name and framework component of a Vaadin tab's content. */
    public static class ComponentDescriptor {
        public final String name;
        public final Component component;

        public ComponentDescriptor(String name, Component component) {
            this.name = name;
            this.component = component;
        }
    }

    /** A tab: its settings are those of the Vaadin tab that shows the component. */
    public static class Tab implements TabSheet.Tab {
        protected final WebTabSheet owner;
        protected String name;
        protected final Component component;
        protected TabCloseHandler closeHandler;
        protected boolean detachable;
        protected String icon;

        public Tab(WebTabSheet owner, String name, Component component) {
            this.owner = owner;
            this.name = name;
            this.component = component;
        }

        protected com.vaadin.ui.TabSheet.Tab vaadinTab() {
            return owner.component.getTab(WebComponentsHelper.getComposition(component));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String getCaption() {
            com.vaadin.ui.TabSheet.Tab tab = vaadinTab();
            return tab == null ? null : tab.getCaption();
        }

        @Override
        public void setCaption(String caption) {
            vaadinTab().setCaption(caption);
        }

        @Override
        public boolean isEnabled() {
            return vaadinTab().isEnabled();
        }

        @Override
        public void setEnabled(boolean enabled) {
            vaadinTab().setEnabled(enabled);
        }

        @Override
        public boolean isVisible() {
            return vaadinTab().isVisible();
        }

        @Override
        public void setVisible(boolean visible) {
            vaadinTab().setVisible(visible);
        }

        @Override
        public boolean isClosable() {
            return vaadinTab().isClosable();
        }

        @Override
        public void setClosable(boolean closable) {
            vaadinTab().setClosable(closable);
        }

        @Override
        public void setCloseHandler(TabCloseHandler tabCloseHandler) {
            // This stub only stores the handler and never calls it; in the framework, the handler
            // runs when the user closes a closable tab.
            this.closeHandler = tabCloseHandler;
        }

        @Override
        public String getStyleName() {
            return vaadinTab().getStyleName();
        }

        @Override
        public void setStyleName(String styleName) {
            vaadinTab().setStyleName(styleName);
        }

        @Override
        public String getIcon() {
            return icon;
        }

        @Override
        public void setIcon(String icon) {
            this.icon = icon;
            vaadinTab().setIcon(owner.getIconResource(icon));
        }

        @Override
        public String getDescription() {
            return vaadinTab().getDescription();
        }

        @Override
        public void setDescription(String description) {
            vaadinTab().setDescription(description);
        }

        @Override
        public Component getComponent() {
            return component;
        }
    }
}
