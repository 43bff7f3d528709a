/*
 * Wraps a ThesisTabSheet widget and forwards the additional-info caption, visibility, icon and
 * description to it. addTab reuses the content of a given Tab under a new name. It records the tab
 * in tabs and tabMapping, adds the unwrapped widget to the Vaadin sheet with test and cuba ids,
 * binds it to the frame and makes this sheet its parent. While isDisableListeners is true,
 * selected-tab listeners are kept in a separate set instead of the base sheet.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.bali.events.Subscription;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.sys.FrameImplementation;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebTabSheet;
import com.telsaria.cuba.web.widgets.CubaTabSheet;
import com.telsaria.thesis.gui.components.ThesisTabSheet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Custom implementation of {@link ThesisTabSheet} interface, that provides possibility to manipulate with additional info part of tabsheet.
 */
public class ThesisWebTabSheet extends WebTabSheet implements ThesisTabSheet {

    protected boolean isDisableListeners = false;
    protected Set<Consumer<TabSheet.SelectedTabChangeEvent>> disableListeners = new HashSet<>();
    /**
     * Icon name as last passed to setAdditionalInfoIcon, returned unchanged by
     * getAdditionalInfoIconIcon.
     */
    protected String icon;

    protected CubaTabSheet createComponent() {
        return new com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet();
    }

    public void setAdditionalInfoCaption(String caption) {
        ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).setAdditionalInfoCaption(caption);
    }

    @Override
    public void setAdditionalInfoVisible(boolean b) {
        ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).setAdditionalInfoVisible(b);
    }

    public boolean isVisibleAdditionalInfo() {
        return ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).getAdditionalInfoVisible();
    }

    @Override
    public TabSheet.Tab addTab(String name, TabSheet.Tab tab) {
        // The given tab must be a WebTabSheet.Tab; only its component is used, and the returned
        // tab is a new object.
        Component lazyComponent = ((WebTabSheet.Tab) tab).getComponent();
        WebTabSheet.Tab newTab = new WebTabSheet.Tab(this, name, lazyComponent);
        // Adding under an existing name replaces the earlier entry in tabs.
        tabs.put(name, newTab);

        com.vaadin.ui.Component tabComponent = WebComponentsHelper.unwrap(lazyComponent);

        tabComponent.setSizeFull();
        tabMapping.put(tabComponent,
                new WebTabSheet.ComponentDescriptor(name, lazyComponent));

        com.vaadin.ui.TabSheet.Tab tabControl = component.addTab(tabComponent);
        // The test id joins the sheet's debug id and tab name, so debug id main and tab docs give
        // main.docs before lookup through the TestIdManager.
        if (getDebugId() != null) {
            component.setTestId(tabControl, AppUI.getCurrent().getTestIdManager()
                    .getTestId(getDebugId() + "." + name));
        }

        if (AppUI.getCurrent().isTestMode()) {
            component.setCubaId(tabControl, name);
        }

        // A component with its own id can also be found in tabs under that id, as a Tab instance
        // separate from the one returned.
        if (lazyComponent.getId() != null) {
            tabs.put(lazyComponent.getId(), new WebTabSheet.Tab(this, name, lazyComponent));
        }

        // With no frame, nothing is bound; a component that already has a frame, or cannot belong
        // to one, is registered with the frame implementation instead.
        if (frame != null) {
            if (lazyComponent instanceof Component.BelongToFrame &&
                    ((Component.BelongToFrame) lazyComponent).getFrame() == null) {
                ((Component.BelongToFrame) lazyComponent).setFrame(frame);
            } else {
                ((FrameImplementation)frame).registerComponent(lazyComponent);
            }
        }

        lazyComponent.setParent(this);

        return newTab;
    }

    /**
     * Returns the first component nested two container levels deep inside the tab content,
     * or null if there is none.
     */
    @Override
    public Component getFrameInTab(TabSheet.Tab tab) {
        // Only the first child is read at each level: for content A whose first child is container
        // B, B's first child is returned and A's other children are never inspected.
        if (tab instanceof WebTabSheet.Tab) {
            Component tabContent = ((WebTabSheet.Tab) tab).getComponent();
            if (tabContent instanceof ComponentContainer) {
                Collection<Component> firstLevelComponents = ((ComponentContainer) tabContent).getOwnComponents();
                if (CollectionUtils.isNotEmpty(firstLevelComponents)) {
                    Component firstLevel = firstLevelComponents.iterator().next();
                    if (firstLevel instanceof ComponentContainer) {
                        Collection<Component> secondLevelComponents = ((ComponentContainer) firstLevel).getOwnComponents();
                        if (CollectionUtils.isNotEmpty(secondLevelComponents)) {
                            return secondLevelComponents.iterator().next();
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Subscription addSelectedTabChangeListener(Consumer<TabSheet.SelectedTabChangeEvent> listener) {
        if (isDisableListeners) {
            disableListeners.add(listener);
            // The returned subscription does nothing, so the listener stays in disableListeners
            // until removeSelectedTabChangeListener is called.
            return () -> {
            };
        }
        return super.addSelectedTabChangeListener(listener);
    }

    @Override
    public void removeSelectedTabChangeListener(Consumer<TabSheet.SelectedTabChangeEvent> listener) {
        if (isDisableListeners) {
            disableListeners.remove(listener);
        } else {
            super.removeSelectedTabChangeListener(listener);
        }
    }

    @Override
    public void setAdditionalInfoIcon(String icon) {
        this.icon = icon;
        // An empty or null name clears the widget's icon; any other name is resolved through
        // getIconResource.
        if (!StringUtils.isEmpty(icon))
            ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).setAdditionalInfoIcon(getIconResource(icon));
        else
            ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).setAdditionalInfoIcon(null);
    }

    public String getAdditionalInfoIconIcon() {
        return this.icon;
    }

    @Override
    public void setAdditionalInfoDescription(String description) {
        ((com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet) component).setAdditionalInfoDescription(description);
    }
}
