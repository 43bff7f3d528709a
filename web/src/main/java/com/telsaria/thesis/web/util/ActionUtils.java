/*
 * Tells whether an action is an instance of either imported CreateAction class or the list-actions
 * CreateAction class.
 */
package com.telsaria.thesis.web.util;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.actions.CreateAction;

public interface ActionUtils {
    static boolean isCreateAction(Action action) {
        return action instanceof CreateAction || action instanceof com.telsaria.cuba.gui.actions.list.CreateAction;
    }
}
