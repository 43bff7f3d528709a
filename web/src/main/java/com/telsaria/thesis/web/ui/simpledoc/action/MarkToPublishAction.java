/*
 * Marks a simple document for portal publishing through an attachment picker instead of the
 * parent's direct change. A click first requires at least one top-level attachment and a stored
 * state that still allows marking. It then offers to save unsaved edits, committing them before
 * going on. The selector dialog lists the top-level attachments. On commit it marks the chosen
 * ones and the document MARKED_TO_PUBLISH, commits attachments and then the editor, refreshes the
 * UI and notifies the user.
 */
package com.telsaria.thesis.web.ui.simpledoc.action;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.web.ui.attachmentselector.AttachmentSelector;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocEditor;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MarkToPublishAction extends ChangePortalPublishStateAction {
    /**
     * Taken once at construction and used for the save-prompt texts from the `SimpleDocEditor` and
     * parent bundles.
     */
    protected Messages messages = AppBeans.get(Messages.NAME);

    public MarkToPublishAction(SimpleDocEditor editor) {
        super(PortalPublishState.MARKED_TO_PUBLISH, editor);
    }

    @Override
    public void actionPerform(Component component) {
        if (!hasOneOrMoreCardAttachments()) {
            editor.showNotification(getMessage("noAttachmentsInDocument"), Frame.NotificationType.WARNING);
            return;
        }

        if (!isCurrentPortalPublishStateValid()) {
            editor.showNotification(getMessage("portalPublishStateChanged"), Frame.NotificationType.WARNING);
            return;
        }

        if (editor.needShowSaveCardDialog()) {
            editor.showOptionDialog(
                    messages.getMessage(SimpleDocEditor.class, "printUnsave.caption"),
                    messages.getMessage(ChangePortalPublishStateAction.class, "saveBeforePublishingQuestion"),
                    Frame.MessageType.CONFIRMATION,
                    new DialogAction[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(Component component) {
                                    // The state change only proceeds after a successful save.
                                    // Choosing No closes the dialog and changes nothing.
                                    if (editor.commit())
                                        changePublishState();
                                }
                            },
                            new DialogAction(DialogAction.Type.NO)
                    }
            );
        } else
            changePublishState();
    }

    @Override
    protected void changePublishState() {
        final SimpleDoc doc = (SimpleDoc) editor.getItem();
        Set<Attachment> finalAttachments = getAttachments();
        // The set is cast to `Object` so `singletonMap` yields a `Map<String, Object>`. The
        // resulting map is immutable.
        Map<String, Object> params = Collections.singletonMap("attachments", (Object) finalAttachments);
        final AttachmentSelector attachmentSelector =
                (AttachmentSelector) editor.openWindow("attachmentSelector", WindowManager.OpenType.DIALOG, params);

        // Runs when the selector closes. Any action id other than "commit" leaves the document and
        // its attachments untouched.
        attachmentSelector.addListener(actionId -> {
            if ("commit".equals(actionId)) {
                Set<CardAttachment> selectedAttachments = attachmentSelector.getSelectedAttachments();

                CollectionDatasource<ThesisCardAttachment, UUID> attachmentsDs =
                        (CollectionDatasource) editor.getDsContext().getNN("attachmentsDs");

                for (CardAttachment selectedAttachment : selectedAttachments) {
                    // `getItemNN` requires each selected attachment to be in attachmentsDs under
                    // its id. Unselected attachments keep their current state.
                    attachmentsDs.getItemNN(selectedAttachment.getId())
                            .setPortalPublishState(PortalPublishState.MARKED_TO_PUBLISH);
                }
                // The document is marked even when no attachment was selected, because the loop
                // simply does nothing on an empty set.
                doc.setPortalPublishState(PortalPublishState.MARKED_TO_PUBLISH);
                // Attachments are committed before the editor. If the editor commit fails, the
                // label, button and notification updates are skipped.
                attachmentsDs.commit();
                if (!editor.commit())
                    return;
                editor.initPortalPublishStateLabel();
                editor.initPortalPublishButton();
                editor.showNotification(getMessage("documentPublished"), Frame.NotificationType.HUMANIZED);
            }
        });
    }
}
