/*
 * Removes the attachment that a handler reports as current, but only after the user confirms it in
 * an option dialog. actionPerform asks the handler for the attachment, and confirmAndRemove opens
 * an OK/Cancel dialog on the owner's frame. OK runs doRemove and then the afterRemove hook, while
 * Cancel does nothing. doRemove takes the item out of the datasource and, when autocommit is on,
 * commits it at once. The dialog title and message come from localized messages unless the setters
 * supplied custom text.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.components.actions.ListActionType;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.Attachment;

public class AbstractRemoveAttachmentAction extends ItemTrackingAction {
    private static final long serialVersionUID = -8700360141431140203L;

    public static final String ACTION_ID = ListActionType.REMOVE.getId();

    protected final Component.BelongToFrame owner;
    protected ArmAttachmentFrame.AttachmentsHandler handler;
    protected CollectionDatasource collectionDatasource;

    protected boolean autocommit;
    protected String confirmationMessage;
    protected String confirmationTitle;

    public AbstractRemoveAttachmentAction(Component owner, boolean autocommit, String id,
                                          CollectionDatasource collectionDatasource, ArmAttachmentFrame.AttachmentsHandler handler) {
        super(id);
        // The owner must implement BelongToFrame, otherwise this cast throws ClassCastException;
        // confirmAndRemove needs it to reach the frame that shows the dialog.
        this.owner = (Component.BelongToFrame) owner;

        this.autocommit = autocommit;
        this.caption = AppBeans.get(Messages.class).getMessage(AppConfig.getMessagesPack(), "actions.Remove");
        this.collectionDatasource = collectionDatasource;
        this.handler = handler;
    }

    @Override
    public void actionPerform(Component component) {
        if (!isEnabled()) return;

        Attachment attachment = handler.getAttachmentByPos();
        // A null result means no attachment is selected, so no dialog is shown.
        if (attachment != null)
            confirmAndRemove((Entity) attachment);
    }

    protected void confirmAndRemove(final Entity item) {
        String messagesPackage = AppConfig.getMessagesPack();
        // The removal is deferred into the OK button's handler, so nothing changes until the user
        // confirms.
        owner.getFrame().showOptionDialog(
                getConfirmationTitle(messagesPackage),
                getConfirmationMessage(messagesPackage),
                Frame.MessageType.CONFIRMATION,
                new Action[] {
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                doRemove(item, autocommit);
                                afterRemove(item);
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL) {
                            @Override
                            public void actionPerform(Component component) {
                                // do nothing
                            }
                        }
                }
        );
    }

    public boolean isAutocommit() {
        return autocommit;
    }

    public void setAutocommit(boolean autocommit) {
        this.autocommit = autocommit;
    }

    public String getConfirmationMessage(String messagesPackage) {
        // An explicitly set message takes precedence; otherwise the localized
        // "dialogs.Confirmation.Remove" text from the given package is used.
        if (confirmationMessage != null)
            return confirmationMessage;
        else
            return AppBeans.get(Messages.class).getMessage(messagesPackage, "dialogs.Confirmation.Remove");
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    public String getConfirmationTitle(String messagesPackage) {
        if (confirmationTitle != null)
            return confirmationTitle;
        else
            return AppBeans.get(Messages.class).getMessage(messagesPackage, "dialogs.Confirmation");
    }

    public void setConfirmationTitle(String confirmationTitle) {
        this.confirmationTitle = confirmationTitle;
    }

    protected void doRemove(Entity item, boolean autocommit) {
        collectionDatasource.removeItem(item);
        // With autocommit off, the removal stays only in the datasource until something else
        // commits it.
        if (this.autocommit) {
            try {
                collectionDatasource.commit();
            } catch (RuntimeException e) {
                // If the commit fails, the datasource is reloaded so it again reflects stored
                // data, and the exception is rethrown to the caller.
                collectionDatasource.refresh();
                throw e;
            }
        }

    }

    /**
     * Hook that runs after a confirmed removal; it is empty here so subclasses can add follow-up
     * work.
     */
    protected void afterRemove(Entity item) {
    }
}
