/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;

import java.util.HashSet;
import java.util.Set;

/** Asks, then removes the selected instances from the list (and commits at once when autocommit). */
public class RemoveAction extends ItemTrackingAction {

    public static final String ACTION_ID = "remove";

    protected boolean autocommit;
    protected boolean confirm = true;
    protected String confirmationMessage;
    protected String confirmationTitle;
    protected AfterRemoveHandler afterRemoveHandler;

    public interface AfterRemoveHandler {
        void handle(Set removedItems);
    }

    public RemoveAction(ListComponent target) {
        this(target, true, ACTION_ID);
    }

    public RemoveAction(ListComponent target, boolean autocommit) {
        this(target, autocommit, ACTION_ID);
    }

    public RemoveAction(ListComponent target, boolean autocommit, String id) {
        super(target, id);
        this.autocommit = autocommit;
        this.icon = "icons/remove.png";
        setShortcut("CTRL-DELETE");
    }

    @Override
    protected String getDefaultCaption() {
        return messages().getMainMessage("actions.Remove");
    }

    protected Messages messages() {
        return AppBeans.get(Messages.NAME);
    }

    /** Permitted where the user may delete instances of the list's entity. */
    @Override
    protected boolean isPermitted() {
        return target == null || target.getDatasource() == null || AppBeans.<Security>get(Security.NAME)
                .isEntityOpPermitted(target.getDatasource().getMetaClass(), EntityOp.DELETE);
    }

    public boolean isAutocommit() {
        return autocommit;
    }

    public void setAutocommit(boolean autocommit) {
        this.autocommit = autocommit;
    }

    public String getConfirmationMessage() {
        return confirmationMessage != null ? confirmationMessage : messages().getMainMessage("dialogs.Confirmation.Remove");
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public String getConfirmationTitle() {
        return confirmationTitle != null ? confirmationTitle : messages().getMainMessage("dialogs.Confirmation");
    }

    public void setConfirmationTitle(String confirmationTitle) {
        this.confirmationTitle = confirmationTitle;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void actionPerform(Component component) {
        if (beforeActionPerformedHandler != null && !beforeActionPerformedHandler.beforeActionPerformed()) {
            return;
        }
        Set selected = new HashSet(target.getSelected());
        if (selected.isEmpty()) {
            return;
        }
        if (confirm) {
            confirmAndRemove(selected);
        } else {
            remove(selected);
        }
    }

    protected void confirmAndRemove(Set selected) {
        target.getFrame().showOptionDialog(getConfirmationTitle(), getConfirmationMessage(),
                Frame.MessageType.CONFIRMATION, new Action[]{
                        new DialogAction(DialogAction.Type.OK, Status.PRIMARY) {
                            @Override
                            public void actionPerform(Component component) {
                                remove(selected);
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                });
    }

    protected void remove(Set selected) {
        doRemove(selected, autocommit);
        afterRemove(selected);
        if (afterRemoveHandler != null) {
            afterRemoveHandler.handle(selected);
        }
    }

    @SuppressWarnings("unchecked")
    protected void doRemove(Set selected, boolean autocommit) {
        CollectionDatasource ds = target.getDatasource();
        for (Object item : selected) {
            ds.removeItem((Entity) item);
        }
        if (autocommit && ds.getCommitMode() != Datasource.CommitMode.PARENT) {
            ds.commit();
        }
    }

    protected void afterRemove(Set selected) {
    }
}
