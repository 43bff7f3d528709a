/*
 * Drives an office-file edit screen whose buttons move the file through its states. An active file
 * can be closed, a closed one reopened or sent toward the archive, and a destroyed one returned to
 * the archive by an administrator. setItem prepares nomenclature relations and a commit listener,
 * postInit sets button captions, button visibility and the transfer-log tab from the state and the
 * user's roles, and preCommit blocks saving when the volume number clashes. Sending to the archive
 * runs a chain: a confirmation dialog, two background checks through ArchiveService, then a state
 * change saved with commitAndClose. If a check fails, an options dialog opens instead.
 */
package com.telsaria.thesis.web.ui.officefile;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.ui.officefile.transfer.OfficeFileTransferLogFrame;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

@SuppressWarnings("unused")
public class OfficeFileEditor<T extends OfficeFile> extends AbstractEditor<T> {
    @Inject
    protected TabSheet tabSheet;
    @Inject
    protected OfficeFileNomenclatureListFrame nomenclatureFrame;
    @Inject
    protected CollectionDatasource<OfficeFileNomenclatureRelation, UUID> relationNomenclaturesDs;
    @Inject
    protected DatasourceImpl<OfficeFile> officeFileDs;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected Metadata metadata;
    @Inject
    protected ArchiveService archiveService;
    @Inject
    protected CardService cardService;
    @Inject
    protected BoxLayout btnHB;
    @Inject
    protected Button stateBtn;
    @Inject
    protected Button openBtn;
    @Inject
    protected Label volumeNoLabel;
    @Inject
    protected TextField volumeNo;
    @WindowParam
    protected Boolean openLogTab;

    /**
     * Runs after the superclass binds the item, so getItem returns the edited instance here. It
     * registers an after-commit listener and, when the file has no relations, builds one from the
     * file's own nomenclature, so validVolumeNo always has at least one relation to read.
     */
    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        final T officeFile = getItem();

        getDsContext().addListener(new DsContext.CommitListenerAdapter() {
            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                super.afterCommit(context, result);

                // After each commit of this screen's context, relation entities that appear both
                // in the result and among the removed instances are committed again as removals
                // with soft deletion off, so they are deleted outright rather than marked deleted.
                // A fresh context is needed because the original one has already been committed.
                CommitContext commitContext = new CommitContext();
                commitContext.setSoftDeletion(false);
                for (Entity entity : result) {
                    if (entity instanceof OfficeFileNomenclatureRelation
                            && context.getRemoveInstances().contains(entity)) {
                        commitContext.getRemoveInstances().add(entity);
                    }
                }
                DataService dataService = AppBeans.get(DataService.NAME);
                dataService.commit(commitContext);
            }
        });

        // For a null or empty relation list, the file's single nomenclature is wrapped in a new
        // relation, added to the datasource and set as the file's list.
        if (CollectionUtils.isEmpty(officeFile.getNomenclatures())) {
            List<OfficeFileNomenclatureRelation> nomenclatures = new ArrayList<>();
            OfficeFileNomenclatureRelation newRelation = metadata.create(OfficeFileNomenclatureRelation.class);
            newRelation.setOfficeFile(officeFile);
            newRelation.setNomenclature(officeFile.getNomenclature());
            relationNomenclaturesDs.addItem(newRelation);
            nomenclatures.add(newRelation);
            officeFile.setNomenclatures(nomenclatures);

            // the automatically created relation does not count as a user change
            officeFileDs.setModified(false);
        }

        // The frame gets this screen's DsContext, so relation edits made in it are committed
        // together with the file.
        nomenclatureFrame.init(officeFile, getDsContext());

        volumeNoLabel.setWidth("125");
    }

    @Override
    protected void postInit() {
        super.postInit();
        OfficeFile officeFile = getItem();
        OfficeFileState state = officeFile.getState();

        // Only users in one of these two roles see the state-changing buttons; the destroyed case
        // checks for an administrator instead.
        boolean changeStateEnabled = userSessionTools
                .isCurrentUserInAnyRole(new String[]{"Administrators",
                        "doc_secretary"});

        if (state == OfficeFileState.ACTIVE) {
            // An unsaved active file shows no state button, because there is no stored file to
            // close yet.
            if (!PersistenceHelper.isNew(officeFile)) {
                stateBtn.setCaption(getMessage("closeOfficeFile"));
                stateBtn.setVisible(changeStateEnabled);
            } else {
                stateBtn.setVisible(false);
            }

            openBtn.setVisible(false);
            btnHB.setSpacing(false);
        } else if (state == OfficeFileState.CLOSED) {
            stateBtn.setCaption(getMessage("transferToArchive"));
            stateBtn.setVisible(changeStateEnabled);
            openBtn.setCaption(getMessage("openOfficeFile"));
            openBtn.setVisible(changeStateEnabled);
            btnHB.setSpacing(true);
        } else if (state == OfficeFileState.DESTROYED && userSessionTools.isCurrentUserAdministrator()) {
            stateBtn.setCaption(getMessage("returnToArchive"));
            stateBtn.setVisible(true);
        }

        // A null openLogTab parameter counts as false here.
        if (BooleanUtils.isTrue(openLogTab)) {
            tabSheet.setTab("transferLogTab");
        }

        OfficeFileTransferLogFrame logFrame = (OfficeFileTransferLogFrame) ThesisWindowsHelper.getFrameById(this,
                "transferLogFrame");
        // The log tab stays only when the state id is at least that of IN_ARCHIVE_REQUEST. For
        // earlier states it is removed; otherwise the frame's actions are prepared for this file.
        if (officeFile.getState().getId() < OfficeFileState.IN_ARCHIVE_REQUEST.getId()) {
            tabSheet.removeTab("transferLogTab");
        } else {
            logFrame.prepareActions(officeFile);
        }
    }

    /**
     * The volume check runs before the superclass checks. On a clash it shows a warning and
     * returns false, which stops the commit.
     */
    @Override
    protected boolean preCommit() {
        if (!validVolumeNo()) {
            showNotification(messages.getMainMessage("IDX_DF_OFFICE_FILE_UNIQ"), NotificationType.WARNING);
            return false;
        }
        return super.preCommit();
    }

    /**
     * Returns true when no other office file that shares a nomenclature with this one has the same
     * volume number. Example: this file has nomenclatures A and B and volume 2; another file
     * linked to B with volume 2 makes the list non-empty, so the result is false. The current file
     * is excluded by id, so saving it unchanged does not clash with itself. Each relation is
     * expected to have a nomenclature.
     */
    protected boolean validVolumeNo() {
        LoadContext<OfficeFile> context = new LoadContext<>(OfficeFile.class);
        OfficeFile officeFile = getItem();
        List<UUID> nomIds = new ArrayList<>();
        for (OfficeFileNomenclatureRelation ofn : officeFile.getNomenclatures()) {
            nomIds.add(ofn.getNomenclature().getId());
        }
        context.setQueryString("select o from df$OfficeFile o join o.nomenclatures ofn where ofn.nomenclature.id in :" +
                "nomenclatureIds and o.volumeNo = :volumeNo and o.id <> :currentOfficeId")
                .setParameter("volumeNo", officeFile.getVolumeNo())
                .setParameter("currentOfficeId", officeFile)
                .setParameter("nomenclatureIds", nomIds);
        return getDsContext().getDataSupplier().loadList(context).isEmpty();
    }

    /**
     * Dispatches on the current state, matching the captions set in postInit. The new state is set
     * on the item before commitAndClose, so it is saved together with any other edits. Turning
     * showSaveNotification off replaces the default save message with the specific one shown after
     * closing.
     */
    public void onStateButtonClick() {
        if (getItem().getState() == OfficeFileState.ACTIVE) {
            if (validateAll()) {
                getItem().setState(OfficeFileState.CLOSED);
                showSaveNotification = false;
                commitAndClose();
                showNotification(getMessage("officeFileClosed"), NotificationType.HUMANIZED);
            }
        } else if (getItem().getState() == OfficeFileState.CLOSED) {
            startTransfer();
        } else if (getItem().getState() == OfficeFileState.DESTROYED) {
            returnToArchive();
        }
    }

    /**
     * The dialog opens only when validation passes, and only the YES action continues to the
     * checks.
     */
    protected void startTransfer() {
        if (validateAll()) {
            showOptionDialog(getMessage("archiveTransferTitle"),
                    getMessage("archiveTransferMsg"),
                    MessageType.CONFIRMATION_HTML,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES) {
                                @Override
                                public void actionPerform(Component component) {
                                    startDocCountCheck();
                                }
                            },
                            new DialogAction(DialogAction.Type.NO, true)
                    }
            );
        }
    }

    /**
     * First check of the transfer chain, run in the background with a 180 timeout value and a
     * progress window. The service returns ids of documents that block the transfer. An empty list
     * moves on to the second check; otherwise those ids go to the options dialog.
     */
    protected void startDocCountCheck() {
        final T item = getItem();

        BackgroundTask<Void, List<UUID>> getDocCountTask = new BackgroundTask<Void, List<UUID>>(180, this) {
            @Override
            public List<UUID> run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
                return archiveService.checkOfficeFile(item.getId());
            }

            @Override
            public void done(List<UUID> docsCount) {
                if (docsCount.isEmpty()) {
                    startEdeSessionsDocCountCheck();
                } else {
                    showFailTransferInfo(docsCount);
                }
            }

            // Service failures are rethrown wrapped, so the chain stops and no state change is
            // made.
            @Override
            public boolean handleException(Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        };

        BackgroundWorkWindow.show(getDocCountTask, getMessage("transferCheck"), " ", false);
    }

    /**
     * Second check, with the same pattern as the first. An empty list leads to the archive
     * request; otherwise the options dialog opens in EDE-session mode, which selects its message
     * and the report that startDocLoading builds.
     */
    protected void startEdeSessionsDocCountCheck() {
        final T item = getItem();

        BackgroundTask<Void, List<UUID>> getDocCountTask = new BackgroundTask<Void, List<UUID>>(180, this) {
            @Override
            public List<UUID> run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
                return archiveService.checkOfficeFileEdeSessions(item.getId());
            }

            @Override
            public void done(List<UUID> docsCount) {
                if (docsCount.isEmpty()) {
                    performArchiveRequest();
                } else {
                    showFailTransferInfo(docsCount, true);
                }
            }

            @Override
            public boolean handleException(Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        };
        BackgroundWorkWindow.show(getDocCountTask, getMessage("transferCheck"), " ", false);
    }

    /**
     * Last step of the chain, reached from the second check and from cancelProcesses after a
     * successful cancel. It sets IN_ARCHIVE_REQUEST and saves while closing the editor.
     */
    protected void performArchiveRequest() {
        getItem().setState(OfficeFileState.IN_ARCHIVE_REQUEST);
        showSaveNotification = false;
        commitAndClose();
        showNotification(getMessage("transferComplete"), NotificationType.HUMANIZED);
    }

    protected void showFailTransferInfo(List<UUID> docIds) {
        showFailTransferInfo(docIds, false);
    }

    /**
     * Passes the document count and a formatted message to the dialog, then acts on its close
     * action id. "d" builds the downloadable report, "o" opens the blocking documents in a new
     * tab, and "close" does nothing. The edeSessionCheck flag is passed on so the report matches
     * the check that failed.
     */
    protected void showFailTransferInfo(List<UUID> docIds, boolean edeSessionCheck) {
        Map<String, Object> params = new HashMap<>();
        params.put("docCount", docIds.size());
        if (edeSessionCheck) {
            params.put("message", formatMessage("transferEdeSessionsOptionsDialogMsg", docIds.size()));
        } else {
            params.put("message", formatMessage("transferProcessOptionsDialogMsg", docIds.size()));
        }

        Window window = openWindow("ts$ArchiveTransferOptions", WindowManager.OpenType.DIALOG, params);
        window.addListener(actionId -> {
            if ("d".equals(actionId)) {
                startDocLoading(edeSessionCheck);
            } else if ("o".equals(actionId)) {
                openDocuments(docIds);
            } else if ("close".equals(actionId)) {

            }
        });
    }

    protected void startDocLoading(boolean edeSessionCheck) {
        // The id is read on the UI thread before the task starts, and the task's run method uses
        // only this captured value.
        final UUID officeFileId = getItem().getId();
        BackgroundTask<Void, byte[]> docLoadTask = new BackgroundTask<Void, byte[]>(180, this) {
            @Override
            public byte[] run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
                if (edeSessionCheck) {
                    return archiveService.buildTransferEdeSessionsInfo(officeFileId);
                }
                return archiveService.buildTransferInfo(officeFileId);
            }

            @Override
            public void done(byte[] bytes) {
                // A null result means the service produced no report, so a warning is shown
                // instead of an export.
                if (bytes != null) {
                    AppBeans.get(ExportDisplay.class)
                            .show(new ByteArrayDataProvider(bytes), getMessage("transferDocFile"));
                } else {
                    showNotification(getMessage("docLoadError"), NotificationType.WARNING);
                }
            }
        };
        BackgroundWorkWindow.show(docLoadTask, getMessage("buildTransferInfo"), " ", false);
    }

    /**
     * Cancels the file's processes with the given comment in the background. Only after the task's
     * done callback does it proceed to performArchiveRequest, so the state changes only after
     * cancellation returns without error. Here getItem is called inside run, on the background
     * side.
     */
    protected void cancelProcesses(final String comment) {
        BackgroundTask<Void, Void> cancelProcessesTask = new BackgroundTask<Void, Void>(180, this) {
            @Override
            public Void run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
                archiveService.cancelProcesses(getItem().getId(), comment);
                return null;
            }

            @Override
            public void done(Void result) {
                performArchiveRequest();
            }

            @Override
            public boolean handleException(Exception ex) {
                throw new RuntimeException(ex);
            }
        };
        BackgroundWorkWindow.show(cancelProcessesTask, getMessage("cancelProcesses"), " ", false);
    }

    protected void openDocuments(List<UUID> ids) {
        // The document ids go to the observe screen under the "ids" parameter.
        openWindow("df$Doc.observe", WindowManager.OpenType.NEW_TAB, Collections.singletonMap("ids", ids));
    }

    /**
     * Reopens only a closed file that passes validation, matching postInit, where this button is
     * visible only for closed files.
     */
    public void onOpenButtonClick() {
        if (getItem().getState() == OfficeFileState.CLOSED && validateAll()) {
            getItem().setState(OfficeFileState.ACTIVE);
            showSaveNotification = false;
            commitAndClose();
            showNotification(getMessage("officeFileOpened"), NotificationType.HUMANIZED);
        }
    }

    /**
     * On OK the file becomes ARCHIVED and is saved while closing the editor; CANCEL only dismisses
     * the dialog.
     */
    protected void returnToArchive() {
        showOptionDialog(
                messages.getMainMessage("dialogs.Confirmation"),
                getMessage("returnToArchiveMsg"),
                MessageType.CONFIRMATION_HTML,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                getItem().setState(OfficeFileState.ARCHIVED);
                                showSaveNotification = false;
                                commitAndClose();
                                showNotification(getMessage("officeFileReturnedToArchive"),
                                        NotificationType.HUMANIZED);
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                }
        );
    }
}
