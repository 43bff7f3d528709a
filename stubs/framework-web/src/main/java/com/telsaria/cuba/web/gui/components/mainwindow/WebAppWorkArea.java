/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.RootWindow;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.mainwindow.AppWorkArea;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaSingleModeContainer;
import com.telsaria.cuba.web.widgets.CubaTabSheet;
import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The main window's work area over a Vaadin CSS layout: shows the initial layout until a window is opened, then
 * the window container, a tab sheet (tabbed mode) or a single-window container.
 */
public class WebAppWorkArea extends WebAbstractComponent<CssLayout> implements AppWorkArea {

    protected Mode mode = Mode.TABBED;
    protected State state = State.INITIAL_LAYOUT;
    protected VBoxLayout initialLayout;
    protected HasTabSheetBehaviour tabbedContainer;
    protected CubaSingleModeContainer singleContainer;
    protected boolean shortcutsInitialized = false;
    protected final List<Consumer<StateChangeEvent>> stateChangeListeners = new ArrayList<>();
    protected final Set<Window> notCloseableWindows = new HashSet<>();

    public WebAppWorkArea() {
        component = new CssLayout();
        component.setPrimaryStyleName("c-app-workarea");
        component.setSizeFull();
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        if (state == State.WINDOW_CONTAINER) {
            throw new IllegalStateException("Unable to change the mode while windows are open");
        }
        this.mode = mode;
    }

    @Override
    public State getState() {
        return state;
    }

    /** Shows the initial layout or the window container of the current mode. */
    public void switchTo(State state) {
        if (this.state == state) {
            return;
        }
        component.removeAllComponents();
        if (state == State.WINDOW_CONTAINER) {
            com.vaadin.ui.Component container = mode == Mode.TABBED
                    ? getTabbedWindowContainer() : getSingleWindowContainer();
            container.setSizeFull();
            component.addComponent(container);
        } else if (initialLayout != null) {
            component.addComponent(WebComponentsHelper.getComposition(initialLayout));
        }
        this.state = state;
        if (state == State.WINDOW_CONTAINER && !shortcutsInitialized && getFrame() != null) {
            initTabShortcuts();
            shortcutsInitialized = true;
        }
        StateChangeEvent event = new StateChangeEvent(this, state);
        for (Consumer<StateChangeEvent> listener : new ArrayList<>(stateChangeListeners)) {
            listener.accept(event);
        }
    }

    public void addStateChangeListener(Consumer<StateChangeEvent> listener) {
        stateChangeListeners.add(listener);
    }

    @Override
    public VBoxLayout getInitialLayout() {
        return initialLayout;
    }

    @Override
    public void setInitialLayout(VBoxLayout initialLayout) {
        if (this.initialLayout != null && state == State.INITIAL_LAYOUT) {
            component.removeComponent(WebComponentsHelper.getComposition(this.initialLayout));
        }
        this.initialLayout = initialLayout;
        if (initialLayout != null) {
            initialLayout.setParent(this);
            if (state == State.INITIAL_LAYOUT) {
                component.addComponent(WebComponentsHelper.getComposition(initialLayout));
            }
        }
    }

    /** The tab sheet of tabbed mode, made on first use. */
    public HasTabSheetBehaviour getTabbedWindowContainer() {
        if (tabbedContainer == null) {
            CubaTabSheet tabSheet = new CubaTabSheet();
            tabSheet.addStyleName("c-main-tabsheet");
            tabSheet.addActionHandler(createTabSheetActionHandler(tabSheet));
            tabbedContainer = tabSheet;
        }
        return tabbedContainer;
    }

    /** The container of single-window mode, made on first use. */
    public CubaSingleModeContainer getSingleWindowContainer() {
        if (singleContainer == null) {
            singleContainer = new CubaSingleModeContainer();
        }
        return singleContainer;
    }

    protected Action.Handler createTabSheetActionHandler(HasTabSheetBehaviour tabSheet) {
        return new MainTabSheetActionHandler(tabSheet);
    }

    /** Windows the user may not close from the tab sheet. */
    public boolean isNotCloseable(Window window) {
        return notCloseableWindows.contains(window);
    }

    /** Closes the window shown: the selected tab, or the single window. */
    public void closeWindowByShortcut(RootWindow topLevelWindow) {
        // This stub removes the selected tab, or the single window's content, outright. The
        // framework instead closes the screen through its own close handling, so the screen's
        // before-close checks can run there.
        if (state != State.WINDOW_CONTAINER) {
            return;
        }
        if (mode == Mode.TABBED) {
            com.vaadin.ui.Component selected = getTabbedWindowContainer().getTabSheetBehaviour().getSelectedTab();
            if (selected != null) {
                getTabbedWindowContainer().getTabSheetBehaviour().closeTab(selected);
            }
        } else if (getSingleWindowContainer().getWindowContainer() != null) {
            getSingleWindowContainer().removeAllComponents();
        }
    }

    /** Registers the next-tab, previous-tab and close shortcuts on the UI. */
    protected void initTabShortcuts() {
        RootWindow topLevelWindow = (RootWindow) ComponentsHelper.getWindowNN(this);
        UI ui = component.getUI() != null ? component.getUI() : UI.getCurrent();
        if (ui == null) {
            return;
        }
        if (getMode() == Mode.TABBED) {
            ui.addShortcutListener(createNextWindowTabShortcut(topLevelWindow));
            ui.addShortcutListener(createPreviousWindowTabShortcut(topLevelWindow));
        }
        ui.addShortcutListener(createCloseShortcut(topLevelWindow));
    }

    /**
     * The three shortcuts are fixed in this stub at CTRL-SHIFT with PAGE_DOWN, PAGE_UP and F4. The
     * framework reads the next-tab, previous-tab and close shortcuts from its client
     * configuration.
     */
    protected ShortcutListener createNextWindowTabShortcut(RootWindow topLevelWindow) {
        return new ShortcutListener("onNextTab", ShortcutAction.KeyCode.PAGE_DOWN,
                new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT}) {
            @Override
            public void handleAction(Object sender, Object target) {
                selectTab(1);
            }
        };
    }

    protected ShortcutListener createPreviousWindowTabShortcut(RootWindow topLevelWindow) {
        return new ShortcutListener("onPreviousTab", ShortcutAction.KeyCode.PAGE_UP,
                new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT}) {
            @Override
            public void handleAction(Object sender, Object target) {
                selectTab(-1);
            }
        };
    }

    protected ShortcutListener createCloseShortcut(RootWindow topLevelWindow) {
        return new ShortcutListener("closeShortcut", ShortcutAction.KeyCode.F4,
                new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT}) {
            @Override
            public void handleAction(Object sender, Object target) {
                closeWindowByShortcut(topLevelWindow);
            }
        };
    }

    protected void selectTab(int step) {
        if (mode != Mode.TABBED || tabbedContainer == null) {
            return;
        }
        List<com.vaadin.ui.Component> tabs = new ArrayList<>();
        tabbedContainer.getTabSheetBehaviour().getTabComponents().forEachRemaining(tabs::add);
        if (tabs.isEmpty()) {
            return;
        }
        int index = tabs.indexOf(tabbedContainer.getTabSheetBehaviour().getSelectedTab());
        int next = Math.floorMod(index + step, tabs.size());
        tabbedContainer.getTabSheetBehaviour().setSelectedTab(tabs.get(next));
    }

    // the initial layout's components are the work area's own

    @Override
    public void add(Component childComponent) {
        initialLayout.add(childComponent);
    }

    @Override
    public void add(Component childComponent, int index) {
        initialLayout.add(childComponent, index);
    }

    @Override
    public void remove(Component childComponent) {
        initialLayout.remove(childComponent);
    }

    @Override
    public void removeAll() {
        initialLayout.removeAll();
    }

    @Override
    public Component getOwnComponent(String id) {
        return initialLayout == null ? null : initialLayout.getOwnComponent(id);
    }

    @Override
    public <T extends Component> T getComponent(String id) {
        return initialLayout == null ? null : initialLayout.getComponent(id);
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return initialLayout == null ? Collections.emptyList() : Collections.singletonList(initialLayout);
    }

    @Override
    public Collection<Component> getComponents() {
        if (initialLayout == null) {
            return Collections.emptyList();
        }
        List<Component> all = new ArrayList<>();
        all.add(initialLayout);
        all.addAll(initialLayout.getComponents());
        return all;
    }

    @Override
    public int indexOf(Component component) {
        return initialLayout == null ? -1 : initialLayout.indexOf(component);
    }

    @Override
    public Component getComponent(int index) {
        return initialLayout == null ? null : initialLayout.getComponent(index);
    }
}
