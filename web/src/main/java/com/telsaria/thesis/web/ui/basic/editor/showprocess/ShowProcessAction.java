/*
 * Action with id showProcess that delegates to the ShowProcess bean to open the visualization tab
 * for the card's process, using the tab sheet and screen fixed at construction.
 */
package com.telsaria.thesis.web.ui.basic.editor.showprocess;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.workflow.core.entity.Card;

public class ShowProcessAction extends AbstractAction {
    public static final String ACTION_ID = "showProcess";

    protected Card card;
    protected TabSheet tabSheet;
    protected String screen;

    public ShowProcessAction(TabSheet tabsheet, Card card, String screen) {
        super(ACTION_ID);
        this.card = card;
        this.tabSheet = tabsheet;
        this.screen = screen;
    }

    @Override
    public void actionPerform(Component component) {
        // The card's process is read when the action runs, not when it is constructed.
        AppBeans.get(ShowProcess.class).openTab(card.getProc(), tabSheet, screen);
    }
}
