/*
 * Completes the document preparation step, taking account of open external editing sessions.
 * Attachments and the card are committed first. A package document closes only if none of its
 * documents has an active external editing session; otherwise a warning is shown and the form
 * stays open. For a single card with active sessions, the user is asked to confirm ending them.
 * Cancelling the sessions may produce new attachments, and a dialog then lets the user choose
 * which ones become the main version before the form closes.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.Screens;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.ui.common.attachments.NewAttachmentsMainPropertyDialog;
import com.telsaria.thesis.web.ui.simpledoc.SimpleDocResolutionForm;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class DocumentPreparationResolutionForm extends SimpleDocResolutionForm {

    @Inject
    private Screens screens;

    @Inject
    protected Dialogs dialogs;

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    @Inject
    protected PackageDocService packageDocService;

    @Override
    protected void commitAndClose() {
        // Both saves happen before the session checks, so they persist even when the form stays
        // open because of a warning.
        commitAttachments();
        onCommit();

        if (card instanceof PackageDoc) {
            // The minimal view is enough here, since each document is only passed to the session
            // check.
            List<Doc> docs = packageDocService.getDocumentsByPackageDoc(card.getId(), View.MINIMAL);
            for (Doc doc : docs) {
                if (externalDocEditingService.isActiveSessionsExists(doc)) {
                    dialogs.createOptionDialog()
                            .withCaption(getMessage("warningTitle"))
                            .withMessage(getMessage("activeEdeSessionExistsWarning"))
                            .withActions(new DialogAction(DialogAction.Type.OK))
                            .show();
                    // The method stops at the first document with an active session; the form
                    // stays open and the user must finish those sessions and commit again.
                    return;
                }
            }
            close(Window.COMMIT_ACTION_ID);
        } else {
            if (externalDocEditingService.isActiveSessionsExists(card)) {
                dialogs.createOptionDialog()
                        .withCaption(getMessage("warningTitle"))
                        .withMessage(getMessage("completeAllActiveEdeSessionsConfirmation"))
                        .withActions(
                                new DialogAction(DialogAction.Type.OK) {
                                @Override
                                public void actionPerform(Component component) {
                                    // Passing true cancels every session on the card, and the
                                    // returned attachments are the ones those sessions produced;
                                    // an empty list closes the form at once.
                                    List<ThesisCardAttachment> newAttachments = externalDocEditingService.cancelAllSessionsByCard(card, true);
                                        if (newAttachments.size() > 0) {
                                            NewAttachmentsMainPropertyDialog newAttachmentsMainPropertyDlg = createNewAttachmentsMainPropertyDialog(newAttachments);
                                            newAttachmentsMainPropertyDlg.show();
                                        } else {
                                            close(Window.COMMIT_ACTION_ID);
                                        }
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        )
                        .show();
            } else {
                close(Window.COMMIT_ACTION_ID);
            }
        }
    }

    protected NewAttachmentsMainPropertyDialog createNewAttachmentsMainPropertyDialog(Collection<ThesisCardAttachment> attachments) {
        NewAttachmentsMainPropertyDialog attachmentsMainPropertyDlg =
                screens.create(NewAttachmentsMainPropertyDialog.class, OpenMode.DIALOG);
        // Both sets come from the same collection, so every new attachment is preselected, and
        // copying into a HashSet drops any duplicates.
        attachmentsMainPropertyDlg.setAttachments(new HashSet<>(attachments));
        attachmentsMainPropertyDlg.setDefaultSelectedAttachments(new HashSet<>(attachments));
        // With no cancel button, the dialog is expected to end with commit.
        attachmentsMainPropertyDlg.setCancelButtonVisible(false);
        attachmentsMainPropertyDlg.addAfterCloseListener(e -> {
            // Only a COMMIT outcome continues to the handler that closes the form; any other
            // outcome leaves the form open.
            if (e.closedWith(StandardOutcome.COMMIT)) {
                onCommitNewAttachmentsMainPropertDialog((NewAttachmentsMainPropertyDialog) e.getScreen());
            }
        });

        return attachmentsMainPropertyDlg;
    }

    protected void onCommitNewAttachmentsMainPropertDialog(NewAttachmentsMainPropertyDialog attachmentsMainPropertyDlg) {
        Set<ThesisCardAttachment> selectedAttachments = attachmentsMainPropertyDlg.getSelectedAttachments();
        // An empty selection skips the main-version change, but the form still closes with commit.
        if (selectedAttachments.size() > 0) {
            externalDocEditingService.makeLastAttachmentVersionMain(selectedAttachments);
        }
        close(Window.COMMIT_ACTION_ID);
    }
}
