/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.config.WindowConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the "add condition" dialog of a filter ({@code addCondition} screen, given the filter and its conditions
 * tree); the condition chosen there ({@code condition} of the dialog's result) goes to the handler.
 */
public class AddConditionHelper {

    /** Takes the condition that was added. */
    public interface Handler {
        void handle(AbstractCondition condition);
    }

    protected final Filter filter;
    protected final Handler handler;

    public AddConditionHelper(Filter filter, Handler handler) {
        this.filter = filter;
        this.handler = handler;
    }

    public void addCondition(ConditionsTree conditionsTree) {
        WindowConfig windowConfig = AppBeans.get(WindowConfig.NAME);
        Map<String, Object> params = new HashMap<>();
        params.put("filter", filter);
        params.put("conditionsTree", conditionsTree);
        WindowManager windowManager = filter.getFrame().getWindowManager();
        Window window = windowManager.openWindow(windowConfig.getWindowInfo("addCondition"),
                WindowManager.OpenType.DIALOG, params);
        window.addCloseListener(actionId -> {
            if (Window.COMMIT_ACTION_ID.equals(actionId) && window.getContext() != null) {
                Object condition = window.getContext().getParams().get("condition");
                if (condition instanceof AbstractCondition) {
                    handler.handle((AbstractCondition) condition);
                }
            }
        });
    }
}
