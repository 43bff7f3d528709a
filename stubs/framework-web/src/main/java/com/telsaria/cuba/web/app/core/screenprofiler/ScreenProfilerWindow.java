/* Stand-in for the framework's web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.core.screenprofiler;

import com.telsaria.cuba.core.app.ScreenProfilerService;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;

import java.util.Map;

import javax.inject.Inject;

/**
 * The screen profiler: "profilingButton" turns profiling on or off (its caption tells which), the users and
 * threshold components ("usersTable", "timeThreshold") can be changed only while it is off; the events are
 * listed below.
 */
public class ScreenProfilerWindow extends AbstractWindow {

    @Inject
    protected ScreenProfilerService screenProfilerService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initProfilingComponents();
    }

    /** Shows the state of the profiling. */
    protected void initProfilingComponents() {
        updateProfilingCaption(screenProfilerService.isProfilingEnabled());
        disableComponents();
    }

    protected void updateProfilingCaption(boolean enabled) {
        Button profilingButton = getComponent("profilingButton");
        if (profilingButton != null) {
            profilingButton.setCaption(getMessage(enabled ? "disableProfiling" : "enableProfiling"));
        }
    }

    /** The users and the threshold can be changed only while profiling is off. */
    protected void disableComponents() {
        boolean enabled = !screenProfilerService.isProfilingEnabled();
        for (String id : new String[]{"usersTable", "timeThreshold", "addUserBtn", "removeUserBtn"}) {
            Component component = getComponent(id);
            if (component != null) {
                component.setEnabled(enabled);
            }
        }
    }
}
