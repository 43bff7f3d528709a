/*
 * Limits attachment removal from a list component to attachments the session user may remove,
 * checking the whole selection before handing it to the inherited confirm-and-remove flow. The
 * constructors only forward to the base action, and both beans are looked up once for each
 * instance.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.base.attachments.RemoveAttachmentAction;

import java.util.Set;

/**
 * Only allows removal when the current user may remove every selected attachment.
 */
public class ThesisRemoveAttachmentAction extends RemoveAttachmentAction {

    protected UserSessionTools userSessionTools = AppBeans.get("thesis_UserSessionTools");
    /**
     * The session is read at check time, not at construction, so each check uses the session
     * current at that moment.
     */
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.NAME);

    public ThesisRemoveAttachmentAction(ListComponent owner) {
        super(owner);
    }

    public ThesisRemoveAttachmentAction(ListComponent owner, boolean autocommit) {
        super(owner, autocommit);
    }

    public ThesisRemoveAttachmentAction(ListComponent owner, boolean autocommit, String id) {
        super(owner, autocommit, id);
    }

    public ThesisRemoveAttachmentAction(ListComponent owner, AttachmentCreator.CardGetter cardGetter, String id) {
        super(owner, cardGetter, id);
    }

    @Override
    protected void confirmAndRemove(Set selected) {
        // A single attachment the user cannot remove blocks the whole removal, with a notification
        // and no confirmation.
        for (Attachment attachment : ((Set<Attachment>) selected)) {
            // The selection is cast to attachments, so the owner list is expected to hold
            // Attachment entities; an empty selection skips the loop and goes straight to the
            // inherited flow.
            if (! isCurrentUserCanRemoveAttachment(attachment)) {
                // The message key is resolved against this class's message pack.
                App.getInstance().getWindowManager().showNotification(AppBeans.get(Messages.class)
                        .getMessage(ThesisRemoveAttachmentAction.class, "youCanNotRemoveAttachments"), Frame.NotificationType.HUMANIZED);
                return;
            }
        }
        // This is only reached once every attachment has passed the check.
        super.confirmAndRemove(selected);
    }

    /**
     * Unsaved attachments can always be removed; saved ones only by an administrator or by their
     * substituted creator.
     */
    protected boolean isCurrentUserCanRemoveAttachment(Attachment attachment) {
        // An entity not yet persisted returns before any session lookup.
        if (PersistenceHelper.isNew(attachment)) {
            return true;
        }
        UserSession userSession = userSessionSource.getUserSession();
        // When the user acts as a substitute, the substituted user is compared, and an attachment
        // without a substituted creator is removable only by an administrator.
        return userSessionTools.isSessionUserAdministrator(userSession) ||
                (userSession.getCurrentOrSubstitutedUser()).equals(attachment.getSubstitutedCreator());
    }
}
