/*
 * Builds option dialogs that adjust their actions just before showing. OK and YES dialog actions,
 * and the change-substituted-user action, are made primary. Other dialog actions and the
 * do-not-change action are made non-primary. All of these get a blank icon. A message label with a
 * blank value is removed from the layout. createButton then drops the button icon for dialog
 * actions with a blank icon, and for a "discard" action that carries the default dialog-cancel
 * icon.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.icons.CubaIcon;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.actions.ChangeSubstUserAction;
import com.telsaria.cuba.web.actions.DoNotChangeSubstUserAction;
import com.telsaria.cuba.web.sys.WebDialogs;
import com.telsaria.cuba.web.widgets.CubaButton;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Web dialogs that clear icons of dialog buttons and mark confirming actions as primary.
 */
public class TsWebDialogs extends WebDialogs {

    public TsWebDialogs(AppUI ui) {
        super(ui);
    }

    @Override
    public Dialogs.OptionDialogBuilder createOptionDialog() {
        // The same UI access check as the standard builder runs before the custom builder is
        // returned.
        backgroundWorker.checkUIAccess();

        return new TsOptionDialogBuilderImpl();
    }

    public class TsOptionDialogBuilderImpl extends OptionDialogBuilderImpl {

        public TsOptionDialogBuilderImpl() {
            super(TsWebDialogs.this);
        }

        @Override
        public void show() {
            // Actions of any other type keep their icon and primary flag unchanged.
            for (Action action : actions) {
                if (action instanceof DialogAction) {
                    DialogAction casted = (DialogAction) action;
                    if (Arrays.asList(DialogAction.Type.OK, DialogAction.Type.YES).contains(casted.getType())) {
                        // A blank icon is what createButton tests with isBlank before it removes
                        // the button icon.
                        action.setIcon("");
                        casted.setPrimary(true);
                    } else {
                        action.setIcon("");
                        casted.setPrimary(false);
                    }
                } else if (action instanceof ChangeSubstUserAction) {
                    action.setIcon("");
                    ((ChangeSubstUserAction) action).setPrimary(true);
                } else if (action instanceof DoNotChangeSubstUserAction) {
                    action.setIcon("");
                    ((DoNotChangeSubstUserAction) action).setPrimary(false);
                }
            }


            // Blank means null, empty or whitespace only, so an empty message is not shown as an
            // empty label.
            if (StringUtils.isBlank(messageLabel.getValue())) {
                layout.removeComponent(messageLabel);
            }

            // The superclass show runs after the changes, so the dialog is built with the adjusted
            // actions and layout.
            super.show();
        }
    }

    @Override
    public CubaButton createButton(Action action) {
        CubaButton button = super.createButton(action);

        boolean iconEmpty = StringUtils.isBlank(action.getIcon());

        // A dialog action with a non-blank icon keeps its button icon.
        if (action instanceof DialogAction && iconEmpty) {
            button.setIcon(null);
        } else if ("discard".equals(action.getId()) && Objects.equals(icons.get(CubaIcon.DIALOG_CANCEL), action.getIcon())) {
            button.setIcon(null);
        }

        return button;
    }
}
