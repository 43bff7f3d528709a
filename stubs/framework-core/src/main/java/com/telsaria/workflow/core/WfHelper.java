/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.app.WfEngineAPI;
import org.jbpm.api.ExecutionService;

/** Static access to the process engine for code that is not a bean (activities, timers). */
public final class WfHelper {

    private WfHelper() {
    }

    public static WfEngineAPI getEngine() {
        return AppBeans.get(WfEngineAPI.NAME);
    }

    public static ExecutionService getExecutionService() {
        return getEngine().getProcessEngine().getExecutionService();
    }

    public static com.telsaria.workflow.core.app.TimerManager getTimerManager() {
        return AppBeans.get(com.telsaria.workflow.core.app.TimerManager.NAME);
    }
}
