/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.web.gui.components.mainwindow.WebAppWorkArea;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The breadcrumbs of a tab: the stack of windows opened in it (the last one is shown); a link per window
 * goes back to it, closing the windows above it.
 */
public class WindowBreadCrumbs extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    protected final WebAppWorkArea workArea;
    protected final Deque<Window> windows = new ArrayDeque<>();
    protected final Map<Button, Window> btn2win = new HashMap<>();
    protected final HorizontalLayout logoLayout = new HorizontalLayout();
    protected final HorizontalLayout linksLayout = new HorizontalLayout();

    public WindowBreadCrumbs(WebAppWorkArea workArea) {
        this.workArea = workArea;
        setWidth(100, Unit.PERCENTAGE);
        setStyleName("c-headline-container");
        addComponent(logoLayout);
        addComponent(linksLayout);
    }

    public Window getCurrentWindow() {
        return windows.peekLast();
    }

    public Deque<Window> getWindows() {
        return windows;
    }

    public void addWindow(Window window) {
        windows.add(window);
        update();
    }

    public void removeWindow() {
        if (!windows.isEmpty()) {
            windows.removeLast();
        }
        update();
    }

    /** Rebuilds the links: a button per window but the last, which is shown as text. */
    public void update() {
        linksLayout.removeAllComponents();
        btn2win.clear();
        for (Iterator<Window> it = windows.iterator(); it.hasNext();) {
            Window window = it.next();
            if (it.hasNext()) {
                Button button = new Button(window.getCaption(), new BtnClickListener());
                button.setStyleName("link");
                btn2win.put(button, window);
                linksLayout.addComponent(button);
                linksLayout.addComponent(new Label("&gt;", com.vaadin.shared.ui.ContentMode.HTML));
            } else {
                linksLayout.addComponent(new Label(window.getCaption()));
            }
        }
    }

    /** Goes back to the window of the clicked link: the windows above it are closed, last first. */
    public class BtnClickListener implements Button.ClickListener {

        private static final long serialVersionUID = 1L;

        @Override
        public void buttonClick(Button.ClickEvent event) {
            Window target = btn2win.get(event.getButton());
            if (target == null) {
                return;
            }
            closeAbove(target);
        }

        protected void closeAbove(Window target) {
            Window current = getCurrentWindow();
            if (current != null && current != target) {
                current.closeAndRun(Window.CLOSE_ACTION_ID, () -> {
                    if (getCurrentWindow() == current) {
                        removeWindow();
                    }
                    closeAbove(target);
                });
            }
        }
    }
}
