package com.telsaria.thesis.reminderfx.windows.createFromEmailDialog;

/**
 * Action offered in the create-from-e-mail dialog: a localized name for display and the code
 * ("create" or "update") the dialog acts on. toString returns the name, so plain combo box
 * rendering shows it.
 */
public class ActionType {

    private String actionaName;
    private String actionCode;

    /**
     * @param actionaName localized action name
     * @param actionCode action code
     */
    public ActionType(String actionaName, String actionCode) {
        this.actionaName = actionaName;
        this.actionCode = actionCode;
    }

    /**
     * @return localized action name
     */
    public String getActionaName() {
        return actionaName;
    }

    /**
     * @return action code
     */
    public String getActionCode() {
        return actionCode;
    }

    /**
     * @return localized action name
     */
    @Override
    public String toString() {
        return getActionaName();
    }
}
