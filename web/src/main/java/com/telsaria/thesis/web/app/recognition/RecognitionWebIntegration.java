/*
 * Adds an attachment-recognition action to an attachments table when the recognition service
 * enables it, and runs the recognition behind a progress window. The action requires that the
 * owning card is saved and unmodified, that exactly one attachment of a supported format is
 * selected, and that its file exists. For card attachments it re-reads the attachment before
 * handing it to RecognitionTask. The task calls the recognition service and keeps any recognition
 * error message. On completion it either shows that error, or refreshes the table and clears its
 * selection, and it closes the progress window in both cases.
 */
package com.telsaria.thesis.web.app.recognition;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.backgroundwork.BackgroundWorkWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.UiControllerUtils;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.thesis.core.app.ImageRecognitionService;
import com.telsaria.thesis.core.exception.TezisOCRException;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(RecognitionWebIntegration.NAME)
public class RecognitionWebIntegration {

    public static final String NAME = "thesis_RecognitionWebIntegration";

    @Inject
    protected Messages messages;

    @Inject
    protected ImageRecognitionService recognitionService;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * The service flag is read once, when this is called; if it is off, the table never gets the
     * action.
     */
    public void addRecognitionAction(Table table, AttachmentCreator attachmentCreator, Datasource cardDs) {
        if (recognitionService.getEnableRecognitionAction()) {
            Action action = createRecognitionAction(table, attachmentCreator, cardDs);
            table.addAction(action);
        }
    }

    /**
     * Factory hook so a subclass can supply a different action for the same arguments.
     */
    protected Action createRecognitionAction(Table table, AttachmentCreator attachmentCreator, Datasource cardDs) {
        return new ThesisRecognizeAttachmentAction(table, attachmentCreator, cardDs);
    }

    /**
     * Tracks the table's selection: the table is the action's target and supplies both the
     * selected attachment and its datasource.
     */
    protected class ThesisRecognizeAttachmentAction extends ItemTrackingAction {

        /**
         * Message keys; apart from the caption, they are resolved through getCurrentMessage, which
         * looks them up against the outer component's class.
         */
        protected static final String WARNING_ITEM_WAS_DELETED = "warning.itemWasDeleted";
        protected static final String ACTIONS_RECOGNIZE = "actions.Recognize";
        protected static final String RECOGNITION_TITLE_MSG = "recognition.title";
        protected static final String RECOGNITION_MESSAGE_MSG = "recognition.message";
        protected static final String EXCEPTION_ON_RECOGNIZE_MSG = "exceptionOnRecognize";

        protected AttachmentCreator attachmentCreator;
        protected Datasource cardDs;

        public ThesisRecognizeAttachmentAction(Table table, AttachmentCreator attachmentCreator, Datasource cardDs) {
            super(table, ACTIONS_RECOGNIZE);

            // The caption is looked up against this action's own class, unlike the other messages.
            caption = messages.getMessage(getClass(), ACTIONS_RECOGNIZE);
            this.attachmentCreator = attachmentCreator;
            this.cardDs = cardDs;
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            Entity cardDsItem = cardDs.getItem();
            // Recognition runs only on a card that is persisted and has no unsaved changes;
            // otherwise control skips to the end, which shows a prompt instead.
            if (!(PersistenceHelper.isNew(cardDsItem)) && !cardDs.isModified()) {
                Attachment currentAttachment = (Attachment) target.getSingleSelected();
                CollectionDatasource ds = target.getDatasource();
                FileDescriptor currentFileDescriptor = currentAttachment.getFile();

                try {
                    // A missing file stops here with a notification naming the file; a storage
                    // failure during the check is rethrown unchecked.
                    if (!(fileStorageService.fileExists(currentFileDescriptor))) {
                        App.getInstance().getWindowManager().showNotification(messages.formatMainMessage("fileNotFound", new Object[]{currentFileDescriptor.getName()}), Frame.NotificationType.HUMANIZED);
                        return;
                    }
                } catch (FileStorageException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }

                if ((attachmentCreator instanceof AttachmentCreator.CardAttachmentCreator)) {
                    AttachmentCreator.CardAttachmentCreator cardAttachmentCreator = (AttachmentCreator.CardAttachmentCreator) attachmentCreator;
                    if (!(PersistenceHelper.isNew(cardAttachmentCreator.getCard()))) {
                        // For card attachments on a saved card, the datasource is reloaded and the
                        // attachment re-fetched by id so the task works on the stored state. A
                        // null result means the attachment was removed in the meantime, so the
                        // selection is cleared and nothing runs. The file descriptor passed on is
                        // still the one read before the reload.
                        ds.refresh();
                        currentAttachment = (Attachment) ds.getItem(currentAttachment.getId());
                        if (currentAttachment == null) {
                            target.getFrame().showNotification(getCurrentMessage(WARNING_ITEM_WAS_DELETED), Frame.NotificationType.HUMANIZED);
                            target.setSelected((Entity) null);
                            return;
                        }
                    }
                }

                executeTask(currentAttachment, currentFileDescriptor);

                return;
            }
            target.getFrame().showNotification(getCurrentMessage("attachment.dialogMessage"), Frame.NotificationType.HUMANIZED);
        }

        /**
         * The target is cast to Table because RecognitionTask needs one. The progress window title
         * and message come from the outer class's messages.
         */
        protected void executeTask(Attachment currentAttachment, FileDescriptor currentFileDescriptor) {
            BackgroundTask<Void, Void> recognitionTask =
                    new RecognitionTask(currentFileDescriptor, currentAttachment, (Table) target);
            BackgroundWorkWindow.show(recognitionTask, getCurrentMessage(RECOGNITION_TITLE_MSG), getCurrentMessage(RECOGNITION_MESSAGE_MSG), true);
        }

        @Override
        protected boolean isApplicable() {
            // Order matters: checkSelectedSize short-circuits before isSupportedSourceFormats
            // calls getSingleSelected, which would otherwise have no single item to read.
            return super.isApplicable() && checkSelectedSize() && isSupportedSourceFormats();
        }

        protected final boolean checkSelectedSize() {
            return this.target != null && this.target.getSelected().size() == 1;
        }

        /**
         * Assumes checkSelectedSize has already passed; the decision on the extension is left to
         * the recognition service.
         */
        protected final boolean isSupportedSourceFormats() {
            Attachment currentAttachment = (Attachment) target.getSingleSelected();
            FileDescriptor currentFileDescriptor = currentAttachment.getFile();
            String ext = currentFileDescriptor.getExtension();
            return recognitionService.isSupportedSourceFormats(ext);
        }
    }

    /**
     * Runs with a one-hour timeout and is owned by the screen that holds the attachments table.
     */
    protected class RecognitionTask extends BackgroundTask<Void, Void> {
        protected FileDescriptor currentFileDescriptor;
        protected Attachment currentAttachment;
        protected Table attachmentsTable;

        /**
         * Set by run when recognition fails with TezisOCRException, and read by done to choose the
         * outcome; null means success.
         */
        protected String errorStatus = null;

        public RecognitionTask(FileDescriptor currentFileDescriptor, Attachment currentAttachment,
                               Table attachmentsTable) {
            super(1, TimeUnit.HOURS, UiControllerUtils.getScreen(attachmentsTable.getFrame().getFrameOwner()));

            this.currentFileDescriptor = currentFileDescriptor;
            this.currentAttachment = currentAttachment;

            this.attachmentsTable = attachmentsTable;
        }

        @Override
        public Void run(TaskLifeCycle<Void> taskLifeCycle) throws Exception {
            try {
                // Only TezisOCRException is turned into an error status here; any other exception
                // is not caught by this method.
                recognitionService.recognizeImage(currentAttachment, currentFileDescriptor, true);
            } catch (TezisOCRException e) {
                this.errorStatus = e.getMessage();
            }

            return null;
        }

        @Override
        public void done(Void result) {
            // On error the table is neither refreshed nor deselected.
            if (this.errorStatus != null) {
                showErrorMessage();
                closeBackgroundWindow();
                return;
            }

            // The refresh shows the recognition results. Clearing the selection also leaves the
            // action inapplicable until exactly one item is selected again.
            this.attachmentsTable.refresh();
            this.attachmentsTable.setSelected((Entity) null);
            closeBackgroundWindow();
        }

        private void showErrorMessage() {
            AppUI.getCurrent().getTopLevelWindow().getWindowManager()
                    .showNotification(getCurrentMessage("exceptionOnRecognize"), Frame.NotificationType.ERROR);
        }

        /**
         * Looks for the progress window by its id among the main window's open windows and
         * force-closes only the first match; if no match is found, nothing happens.
         */
        protected void closeBackgroundWindow() {
            Collection<com.telsaria.cuba.gui.components.Window> windows = DocflowApp.getInstance().getMainWindow().
                    getWindowManager().getOpenWindows();
            for (Window window : windows) {
                if ("backgroundWorkWindow".equals(window.getId())) {
                    window.close("close", true);
                    break;
                }
            }
        }
    }

    /**
     * Uses the runtime class of the outer component, so in a subclass the messages are found
     * relative to that subclass.
     */
    protected String getCurrentMessage(String msg) {
        return messages.getMessage(this.getClass(), msg);
    }
}
