/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.mainwindow;

import com.telsaria.cuba.web.widgets.HasTabSheetBehaviour;
import com.vaadin.event.Action;
import com.vaadin.ui.Component;

/** The context menu of the main tab sheet's tabs: close this tab, the others, all. */
public class MainTabSheetActionHandler implements Action.Handler {

    protected static final Action CLOSE_TAB = new Action("Close");
    protected static final Action CLOSE_OTHERS = new Action("Close others");
    protected static final Action CLOSE_ALL = new Action("Close all");

    protected final HasTabSheetBehaviour tabSheet;

    public MainTabSheetActionHandler(HasTabSheetBehaviour tabSheet) {
        this.tabSheet = tabSheet;
    }

    @Override
    public Action[] getActions(Object target, Object sender) {
        return new Action[]{CLOSE_TAB, CLOSE_OTHERS, CLOSE_ALL};
    }

    @Override
    public void handleAction(Action action, Object sender, Object target) {
        if (!(target instanceof Component)) {
            return;
        }
        Component tabContent = (Component) target;
        if (action == CLOSE_TAB) {
            tabSheet.getTabSheetBehaviour().closeTab(tabContent);
        } else if (action == CLOSE_OTHERS) {
            tabSheet.getTabSheetBehaviour().closeOtherTabs(tabContent);
        } else if (action == CLOSE_ALL) {
            tabSheet.getTabSheetBehaviour().closeAllTabs();
        }
    }
}
