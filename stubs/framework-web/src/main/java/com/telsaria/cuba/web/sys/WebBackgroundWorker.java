/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.executors.UIAccessor;
import com.telsaria.cuba.gui.executors.impl.ThreadBackgroundWorker;

import com.vaadin.ui.UI;

/**
 * The background worker of the web client: a task's progress and outcome callbacks run in the UI that handled the
 * task, with its Vaadin session locked and its user's security context, and the UI's push brings what they change
 * to the browser.
 */
public class WebBackgroundWorker extends ThreadBackgroundWorker {

    @Override
    public UIAccessor getUIAccessor() {
        UI ui = UI.getCurrent();
        if (ui == null) {
            return super.getUIAccessor();
        }
        SecurityContext securityContext = AppContext.getSecurityContext();
        return new UIAccessor() {
            @Override
            public void access(Runnable runnable) {
                ui.access(() -> AppContext.withSecurityContext(securityContext, runnable));
            }

            @Override
            public void accessSynchronously(Runnable runnable) {
                ui.accessSynchronously(() -> AppContext.withSecurityContext(securityContext, runnable));
            }
        };
    }
}
