/*
 * A table action that copies the single selected Doc through DocumentCopySupport. It marks the
 * session's user and current-or-substituted user as the creators, clears the number, links the
 * copy to its source, then opens the copy in this tab. Committing that editor refreshes the
 * table's datasource.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.gui.app.DocumentCopySupport;

/**
 * Copies the document selected in a browser's table: the copy (last attachment versions, current
 * user as creator, no number) opens in its editor and the table is refreshed once it is saved.
 */
public class CopyDocAction extends ItemTrackingAction {

    public static final String ACTION_ID = "copy";

    /**
     * Looked up once when the action is built, not on each click.
     */
    protected DocumentCopySupport documentCopySupport = AppBeans.get(DocumentCopySupport.NAME);

    public CopyDocAction(Table table) {
        super(table, ACTION_ID);
    }

    @Override
    protected boolean isApplicable() {
        // Enabled only when exactly one row is selected and that row is a Doc; with two rows
        // selected the action is off.
        return target != null && target.getSelected().size() == 1 && target.getSingleSelected() instanceof Doc;
    }

    @Override
    public void actionPerform(Component component) {
        Doc doc = (Doc) target.getSingleSelected();
        // Nothing is selected when clicked, so nothing happens.
        if (doc == null) {
            return;
        }
        Doc copy = documentCopySupport.copy(doc);
        UserSession userSession = AppBeans.<UserSessionSource>get(UserSessionSource.NAME).getUserSession();
        copy.setCreator(userSession.getUser());
        copy.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
        copy.setNumber(null);
        copy.setCopyFrom(doc);
        Window.Editor editor = target.getFrame().openEditor(copy, WindowManager.OpenType.THIS_TAB);
        editor.addCloseListener(actionId -> {
            // Any other close id, such as a cancel, leaves the table unrefreshed.
            if (Window.COMMIT_ACTION_ID.equals(actionId)) {
                target.getDatasource().refresh();
            }
        });
    }
}
