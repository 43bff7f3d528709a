/*
 * Scans a new version of an attachment shown in a card attachments frame, reusing the polling of
 * BaseScanningVersionAction through a timer listener that it supplies. The listener's
 * commitAttachments commits straight away in most cases. When the frame enables the
 * new-main-version dialog for the scanned version, it shows that dialog instead. The commit then
 * runs only after the user closes the dialog, whichever answer is chosen.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

public class ScanningVersionAction extends BaseScanningVersionAction {

    protected ThesisCardAttachmentsFrame thesisCardAttachmentsFrame;

    public ScanningVersionAction(String id, Table attachmentsTable,
                                 ThesisCardAttachmentsFrame owner, AttachmentCreator creator,
                                 Map<String, Object> actionParams) {
        super(id, attachmentsTable, null, creator, actionParams);
        this.thesisCardAttachmentsFrame = owner;
        // The base constructor receives a null window, and the window is then taken from the owner
        // frame. Callers must therefore pass a frame whose getFrame() is a Window, or the cast
        // fails.
        this.window = (Window)owner.getFrame();
    }

    /**
     * Returns the frame-aware listener below in place of the base one, so its commitAttachments is
     * the one used.
     */
    @Override
    protected BaseScanningVersionAction.TimerListener createTimerListener(Attachment prevVersion) {
        return new TimerListener(prevVersion);
    }

    protected class TimerListener extends BaseScanningVersionAction.TimerListener {

        public TimerListener(Attachment prevVersion) {
            super(prevVersion);
        }

        @Override
        protected void commitAttachments() {
            // Both dialog answers end in the same doCommitAttachments call, so the commit waits
            // for the dialog but always happens once it closes.
            if (thesisCardAttachmentsFrame.isNewVersionMainAttachmentDialogEnabled(newVersion)) {
                AppBeans.get(AttachmentActionsTools.class).showMainAttachmentOptionsDialog(
                        new AttachmentActionsTools.NewMainVersionDialogAction(DialogAction.Type.YES, newVersion, attachmentsTable, attachDs) {
                            {
                                // Marks YES as the dialog's primary button.
                                primary = true;
                            }

                            @Override
                            public void afterDialogClose() {
                                doCommitAttachments(creator);
                            }
                        },
                        new AttachmentActionsTools.NewMainVersionDialogAction(DialogAction.Type.NO, newVersion, attachmentsTable, attachDs) {
                            @Override
                            public void afterDialogClose() {
                                doCommitAttachments(creator);
                            }
                        }
                );
            } else {
                doCommitAttachments(creator);
            }
        }
    }
}
