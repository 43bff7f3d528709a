/*
 * Office file browser for archivists. It adds a state filter and strips the create, edit, remove
 * and expand controls. It offers actions to accept or reject an archive transfer request, open a
 * file's transfer log and destroy an archived file. A selection listener enables each control
 * according to the selected file's state. Each action checks the selection and state again before
 * it acts, commits the state change and refreshes the data. The reject, log and destroy actions
 * extend ArchiveAction, so they are visible only to users in the "Archivist" role.
 */
package com.telsaria.thesis.web.ui.archive;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileTransferLog;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.ui.officefile.OfficeFileBrowser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

public class ArchivistWorkplaceFrame extends OfficeFileBrowser {

    @Inject
    protected ArchiveService archiveService;
    @Inject
    protected Label officeFileStateLFLabel;
    @Inject
    protected LookupField<OfficeFileState> officeFileStateLF;
    @Inject
    protected Button applyHF;
    @Inject
    protected Button applyArchiveBtn;
    @Inject
    protected PopupButton archiveTransferBtn;
    @Inject
    protected Button archiveDestroyBtn;
    @Inject
    protected Button transferLogBtn;

    /**
     * Computed once in init; ArchiveAction.isVisible reads it each time.
     */
    protected boolean isArchivist;

    /**
     * Holds the state filter value between readSimpleFilterParams and setSimpleFilterParams; it
     * starts as IN_ARCHIVE_REQUEST.
     */
    protected OfficeFileState officeFileStateLFValue;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        officeFileStateLFValue = OfficeFileState.IN_ARCHIVE_REQUEST;
        isArchivist = userSessionTools.isCurrentUserInRole("Archivist");

        officeFileStateLFLabel.setVisible(true);
        officeFileStateLF.setVisible(true);

        applyHF.setVisible(false);
        applyArchiveBtn.setVisible(true);

        officeFileStateLFLabel.setValue(getMessage("officeFileStateLabel"));
        officeFileStateLF.setOptionsList(Arrays.asList(OfficeFileState.values()));

        // In simple mode the lookup is preset so the list opens on pending archive requests.
        if(isSimpleMode) {
            officeFileStateLF.setValue(OfficeFileState.IN_ARCHIVE_REQUEST);
        }

        ButtonsPanel buttonsPanel = officeFilesTable.getButtonsPanel();
        buttonsPanel.remove(buttonsPanel.getComponent("createBtn"));
        buttonsPanel.remove(buttonsPanel.getComponent("editBtn"));
        buttonsPanel.remove(buttonsPanel.getComponent("removeBtn"));
        buttonsPanel.remove(buttonsPanel.getComponent("expandBtn"));

        // ApplyTransferAction extends AbstractAction rather than ArchiveAction, so for
        // non-archivists it is hidden only because its popup button is hidden here.
        archiveTransferBtn.setVisible(isArchivist);
        archiveDestroyBtn.setVisible(isArchivist);
        archiveTransferBtn.setCaption(getMessage("archiveTransferBtn"));
        archiveDestroyBtn.setCaption(getMessage("archiveDestroyBtn"));
        transferLogBtn.setCaption(messages.getMessage(OfficeFileTransferLog.class, "OfficeFileTransferLog"));

        archiveTransferBtn.addAction(new ApplyTransferAction());
        archiveTransferBtn.addAction(new RejectTransferAction());
        transferLogBtn.setAction(new TransferLogAction());
        archiveDestroyBtn.setAction(new DestroyOfficeFileAction());

        // Single selection makes officeFilesDs.getItem the one file that every action works on.
        officeFilesTable.setMultiSelect(false);

        officeFilesDs.addItemChangeListener(e -> {
            OfficeFile officeFile = officeFilesDs.getItem();
            archiveTransferBtn.setEnabled(officeFile != null
                    && officeFile.getState() == OfficeFileState.IN_ARCHIVE_REQUEST);
            // Uses state id order: any state whose id is at least that of IN_ARCHIVE_REQUEST has a
            // log to show.
            transferLogBtn.setEnabled(officeFile != null
                    && officeFile.getState().getId() >= OfficeFileState.IN_ARCHIVE_REQUEST.getId());
            // The destroy button is bound via setAction, so it is enabled through its action.
            archiveDestroyBtn.getAction()
                    .setEnabled(officeFile != null && officeFile.getState() == OfficeFileState.ARCHIVED);
        });

        // Nothing is selected yet and the listener fires only on a change, so all three controls
        // start disabled.
        archiveTransferBtn.setEnabled(false);
        transferLogBtn.setEnabled(false);
        archiveDestroyBtn.getAction().setEnabled(false);
    }

    /**
     * Besides the buttons removed in init, the table's own create and remove actions are dropped
     * once the screen is ready.
     */
    @Override
    public void ready() {
        officeFilesTable.removeAction("create");
        officeFilesTable.removeAction("remove");
    }

    /**
     * Clears the state lookup along with the parent's filter fields.
     */
    @Override
    protected void cleanSimpleFilterParams() {
        officeFileStateLF.setValue(null);
        super.cleanSimpleFilterParams();
    }

    /**
     * Stores the lookup value so setSimpleFilterParams can restore it later.
     */
    @Override
    protected void readSimpleFilterParams() {
        officeFileStateLFValue = officeFileStateLF.getValue();
        super.readSimpleFilterParams();
    }

    @Override
    protected void setSimpleFilterParams() {
        officeFileStateLF.setValue(officeFileStateLFValue);
        super.setSimpleFilterParams();
    }

    protected class ApplyTransferAction extends AbstractAction {

        public ApplyTransferAction() {
            super("applyTransfer");
        }

        /**
         * Guards for no selection and wrong state repeat the enabling rules, since the action can
         * run regardless of button state.
         */
        @Override
        public void actionPerform(Component component) {
            if (officeFilesDs.getItem() == null) {
                showNotification(getMessage("chooseOfficeFile"), Frame.NotificationType.HUMANIZED);
                return;
            }

            if (officeFilesDs.getItem().getState() != OfficeFileState.IN_ARCHIVE_REQUEST) {
                showNotification(getMessage("notArchiveRequestState"), Frame.NotificationType.HUMANIZED);
                return;
            }

            // The confirmation appears only when checkOptimisticLock returns false; otherwise
            // nothing happens.
            if (!checkOptimisticLock(officeFilesDs.getItem())) {

                showOptionDialog(messages.getMainMessage("dialogs.Confirmation"),
                        getMessage("archiveTransferMsg"),
                        Frame.MessageType.CONFIRMATION_HTML,
                        new Action[] {
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // Checked again because the file may change while the
                                        // dialog is open.
                                        if (!checkOptimisticLock(officeFilesDs.getItem())) {
                                            boolean archivedImmediate = archiveService.archiveOfficeFile(officeFilesDs.getItem().getId());
                                            refreshDs();
                                            // The service result picks the message: true gives
                                            // "transferComplete", false gives "transferStarted".
                                            showNotification(getMessage(archivedImmediate ? "transferComplete" : "transferStarted"),
                                                    Frame.NotificationType.HUMANIZED);
                                        }
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        }
                );
            }
        }
    }

    protected class RejectTransferAction extends ArchiveAction {

        public RejectTransferAction() {
            super("rejectTransfer");
        }

        @Override
        public void actionPerform(Component component) {
            if (officeFilesDs.getItem() == null) {
                showNotification(getMessage("chooseOfficeFile"), Frame.NotificationType.HUMANIZED);
                return;
            }

            if (officeFilesDs.getItem().getState() != OfficeFileState.IN_ARCHIVE_REQUEST) {
                showNotification(getMessage("notArchiveRequestState"), Frame.NotificationType.HUMANIZED);
                return;
            }

            // Returns the file to CLOSED and commits it at once, with no confirmation, then
            // reloads the list.
            OfficeFile officeFile = officeFilesDs.getItem();
            officeFile.setState(OfficeFileState.CLOSED);
            getDsContext().getDataSupplier().commit(new CommitContext(officeFile));
            refreshDs();

            showNotification(getMessage("archiveReturnMsg"), Frame.NotificationType.HUMANIZED);
        }
    }

    protected class TransferLogAction extends ArchiveAction {

        public TransferLogAction() {
            super("transferLog");
        }

        @Override
        public void actionPerform(Component component) {
            OfficeFile officeFile = officeFilesDs.getItem();
            if (officeFile == null) {
                showNotification(getMessage("chooseOfficeFile"), Frame.NotificationType.HUMANIZED);
                return;
            }

            // Opens the file's editor in the current tab, with openLogTab set to true; a file in
            // any state is accepted here.
            openEditor("df$OfficeFile.edit", officeFile, WindowManager.OpenType.THIS_TAB,
                    Collections.singletonMap("openLogTab", true));
        }
    }

    protected class DestroyOfficeFileAction extends ArchiveAction {
        public DestroyOfficeFileAction() {
            super("destroy");
        }

        @Override
        public void actionPerform(Component component) {
            if (officeFilesDs.getItem() == null) {
                showNotification(getMessage("chooseOfficeFile"), Frame.NotificationType.HUMANIZED);
                return;
            }

            if (officeFilesDs.getItem().getState() != OfficeFileState.ARCHIVED) {
                showNotification(getMessage("notArchiveState"), Frame.NotificationType.HUMANIZED);
                return;
            }

            showOptionDialog(messages.getMainMessage("dialogs.Confirmation"),
                    getMessage("destroyMsg"),
                    Frame.MessageType.CONFIRMATION_HTML,
                    new Action[]{
                            new DialogAction(DialogAction.Type.OK) {
                                @Override
                                public void actionPerform(Component component) {
                                    // Commits DESTROYED only when checkOptimisticLock returns
                                    // false at the moment of confirmation.
                                    if (!checkOptimisticLock(officeFilesDs.getItem())) {
                                        OfficeFile officeFile = officeFilesDs.getItem();
                                        officeFile.setState(OfficeFileState.DESTROYED);
                                        getDsContext().getDataSupplier().commit(new CommitContext(officeFile));
                                        refreshDs();
                                        showNotification(getMessage("officeFileDestroyed"), Frame.NotificationType.HUMANIZED);
                                    }
                                }
                            },
                            new DialogAction(DialogAction.Type.CANCEL)
                    });
        }
    }

    /**
     * Base for actions meant only for archivists.
     */
    protected abstract class ArchiveAction extends AbstractAction {
        protected ArchiveAction(String id) {
            super(id);
        }

        @Override
        public boolean isVisible() {
            // Visible only when the current user has the role and the base action is itself
            // visible.
            return isArchivist && super.isVisible();
        }
    }
}
