package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.gui.screen.CloseAction;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.cuba.gui.util.OperationResult;

/**
 * Interface for closing editor screen after tab closing via standard mechanism.
 */
public interface TabCloseSpecificScreen {

    /**
     * Called when the tab was closed in the UI See {@link com.vaadin.ui.TabSheet.TabCloseHandler}
     *
     * @see com.vaadin.ui.TabSheet.TabCloseHandler#onTabClose(TabSheet, Component)
     * @return Operation result of closing
     */
    OperationResult tabClose(CloseAction closeAction);

    /**
    * Called when the tab was closed in the UI See {@link com.vaadin.ui.TabSheet.TabCloseHandler} with default WINDOW_CLOSE_ACTION
    *
    * @see TabCloseSpecificScreen#tabClose(CloseAction)
    *  @see FrameOwner#WINDOW_CLOSE_ACTION
    * @return Operation result of closing
    */
    default OperationResult tabCloseWithDefaultAction(){
        // Closes with the standard window-close action.
        return tabClose(FrameOwner.WINDOW_CLOSE_ACTION);
    }

    /**
     * Called when the tab was closed in the UI See {@link com.vaadin.ui.TabSheet.TabCloseHandler}
     *
     * @see TabCloseSpecificScreen#tabClose(CloseAction)
     * @return Operation result of closing
     */
    default OperationResult tabClose(StandardOutcome outcome) {
        // Turns a standard outcome into its close action.
        return tabClose(outcome.getCloseAction());
    }
}
