/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.sys.ControllerDependencyInjector;
import com.telsaria.cuba.web.AppUI;

import java.util.Map;

import org.springframework.beans.BeansException;

/** Fills a web screen's injected fields: its Notifications, Dialogs and Screens are those of the UI it is shown in. */
public class WebControllerDependencyInjector extends ControllerDependencyInjector {

    public WebControllerDependencyInjector(Object controller, Frame frame, Map<String, Object> params) {
        super(controller, frame, params);
    }

    @Override
    protected Object resolve(Class<?> type, String name) {
        AppUI ui = AppUI.getCurrent();
        if (ui != null && (type == Notifications.class || type == Dialogs.class || type == Screens.class)) {
            try {
                return type == Notifications.class ? ui.getNotifications()
                        : type == Dialogs.class ? ui.getDialogs() : ui.getScreens();
            } catch (BeansException e) {
                // a UI that was never shown has none of its own
            }
        }
        return super.resolve(type, name);
    }
}
