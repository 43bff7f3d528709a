/*
 * Dialog that takes a CSV file for an entity type chosen by the caller, checks it and imports it
 * through the importer service. init looks up the frame's components and reads the type, caption
 * name and extra import parameters from the opening params. It then wires a template download link
 * and an upload listener. Each successful upload copies the file into file storage, keeps its
 * descriptor in uploadFD, asks the service to validate it, and shows either a record count or an
 * error. commit, reached through windowCommit, which the listener enables only for a valid file,
 * sends that descriptor, the type and the checkbox choices to importEntity and lists the outcome
 * in the result panel.
 */
package com.telsaria.thesis.web.ui.importCSV;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.app.ImporterService;
import com.telsaria.thesis.core.global.ImportCsvResult;
import com.telsaria.thesis.web.auth.TsWebAuthConfig;
import com.vaadin.server.ClientConnector;
import com.vaadin.ui.AbstractOrderedLayout;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class ImportCSVDialog extends AbstractWindow {

    private static final Log log = LogFactory.getLog(ImportCSVDialog.class);

    protected FileUploadField uploadField;

    protected WebLabel<String> rowCountLabel;
    protected WebLabel<String> fileErrorLabel;
    protected WebLabel<String> fileName;
    protected WebLabel<String> recordCount;

    protected LinkButton downloadTemplateButton;

    protected CheckBox sendEmailUser;
    protected CheckBox requestChangePassword;

    protected Label<String> resultLabel;
    protected Label<String> requestChangePasswordLabel;
    protected GridLayout attachGrid;

    protected WebVBoxLayout resultPanel;

    @Inject
    protected Configuration configuration;
    @Inject
    protected Button windowCommit;
    @Inject
    protected Button windowClose;
    @Inject
    protected ImporterService importerService;
    @Inject
    protected FileUploadingAPI fileUploadingAPI;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected Metadata metadata;
    @Inject
    private TimeSource timeSource;

    /**
     * Result of the last validation; it also decides whether windowCommit is enabled.
     */
    protected boolean fileIsValid;

    protected ImporterService.ImportEntitiesTypes type;

    /**
     * Options handed to importEntity: the caller's importParams plus the flags commit adds, so
     * repeated commits overwrite the same keys.
     */
    protected Map<String, Object> importParams = new HashMap<>();

    /**
     * Descriptor of the most recent upload in file storage; it is replaced on each upload and used
     * by validation, counting and commit.
     */
    private FileDescriptor uploadFD;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(600);

        resultLabel = (Label) getComponent("frame.result");
        sendEmailUser = (CheckBox) getComponent("frame.sendEmailUser");
        requestChangePassword = (CheckBox) getComponent("frame.requestChangePassword");

        requestChangePasswordLabel = (Label) getComponent("frame.requestChangePasswordLabel");

        attachGrid = (GridLayout) getComponent("frame.attachGrid");
        resultPanel = (WebVBoxLayout) getComponent("frame.resultPanel");

        downloadTemplateButton = (LinkButton) getComponent("frame.downloadTemplateButton");

        // Both checkboxes start ticked, so a visible one sends true unless the user clears it.
        sendEmailUser.setValue(true);
        requestChangePassword.setValue(true);

        // With external authentication on, the change-password row is hidden, and commit then
        // leaves requestChangePassword out because it only reads visible checkboxes.
        boolean sendEmailRowVisible = !configuration.getConfig(TsWebAuthConfig.class).getExternalAuthentication();

        visibleRow(requestChangePasswordLabel, requestChangePassword, sendEmailRowVisible);

        uploadField = (FileUploadField) getComponent("frame.uploadField");

        rowCountLabel = (WebLabel) getComponent("frame.rowCountLabel");
        fileErrorLabel = (WebLabel) getComponent("frame.fileErrorLabel");
        fileName = (WebLabel) getComponent("frame.fileName");
        recordCount = (WebLabel) getComponent("frame.recordCount");
        // Empty until an upload succeeds, so no count shows at first.
        recordCount.setValue("");

        String captionName = (String) params.get("captionName");
        setCaption(messages.formatMessage(getClass(), "fileUploadDialog.caption", captionName));

        type = ((ImporterService.ImportEntitiesTypes) params.get("type"));
        // The template link and attachment grid are set up only for a known type; with a null or
        // UNDEFINED type they stay as laid out. Example: a type whose id message is Users gets a
        // link captioned Users.csv.
        if (type != null && (ImporterService.ImportEntitiesTypes.UNDEFINED != type)) {
            String fileName = getMessage(type.getId()) + ".csv";

            downloadTemplateButton.setVisible(true);
            downloadTemplateButton.setCaption(fileName);
            downloadTemplateButton.setAction(getExportAction(type, fileName));

            if (type == ImporterService.ImportEntitiesTypes.USERS) {
                attachGrid.setVisible(true);
            }
        }

        // Entries are copied into the dialog's own map, so the puts made by commit never reach the
        // caller's map.
        if (params.get("importParams") != null) {
            importParams.putAll((Map<String, Object>) params.get("importParams"));
        }

        uploadField.addFileUploadSucceedListener(e -> {
            // Clears the old count at once so a stale number is not shown while the new file is
            // handled.
            recordCount.setValue("");
            try {
                // The temporary upload is read by its id, and its bytes are then stored
                // permanently under a fresh descriptor.
                File uploadFile = fileUploadingAPI.getFile(uploadField.getFileId());

                Assert.notNull(uploadFile);

                uploadFD = metadata.create(FileDescriptor.class);
                uploadFD.setName(e.getFileName());
                uploadFD.setExtension(FilenameUtils.getExtension(e.getFileName()));
                uploadFD.setCreateDate(timeSource.currentTimestamp());

                byte[] bytes = Files.readAllBytes(uploadFile.toPath());
                uploadFD.setSize((long) bytes.length);

                fileStorageService.saveFile(uploadFD, bytes);

                // Effectively final copy for the lambda, because uploadFD is replaced by later
                // uploads. Each upload registers its own listener, so every stored file is removed
                // once the field's Vaadin component is detached.
                FileDescriptor storedFD = uploadFD;
                // The intersection cast makes the listener serializable along with the Vaadin
                // component.
                WebComponentsHelper.unwrap(uploadField).addDetachListener((ClientConnector.DetachListener & Serializable) detachEvent -> {
                    try {
                        fileStorageService.removeFile(storedFD);
                    } catch (FileStorageException removeException) {
                        // A failed removal is only logged, so the detach itself goes on.
                        log.error(removeException.getMessage(), removeException);
                    }
                });
            } catch (FileStorageException | IOException e1) {
                // A storage or read failure is rethrown unchecked, which ends the listener before
                // validation runs.
                throw new RuntimeException(e1.getMessage(), e1);
            }

            fileIsValid = importerService.checkFileValid(uploadFD, type);
            windowCommit.setEnabled(fileIsValid);
            // Shows exactly one of rowCountLabel and fileErrorLabel, depending on the check.
            setErrorDetect(!fileIsValid);

            // Removes earlier results so that only this upload's outcome is shown.
            clearResultMessages();

            if (!fileIsValid) {
                fileName.setValue("");
                // An invalid file is reported as a one-entry result, through the same rendering
                // used for import results.
                constructResultMessages(createInvalidFileHeaderCheckResult());
            } else {
                int count = importerService.getCountRecord(uploadFD);
                rowCountLabel.setValue(messages.getMessage(getClass(), "rowCount"));
                // Shows one less than the service's count; for example, a returned 11 appears as
                // 10.
                recordCount.setValue(String.valueOf(count - 1));
                fileName.setValue(uploadField.getFileName());
            }
        });
    }

    public void commit() {
        // Disabled before importing so another click cannot start a second import; only a new
        // valid upload turns it back on.
        windowCommit.setEnabled(false);

        // This flag is always set, while the checkbox flags are set only for visible checkboxes,
        // so a hidden one keeps any value from the caller's params or an earlier commit.
        importParams.put("useExternalAuthentication", configuration.getConfig(TsWebAuthConfig.class).getExternalAuthentication());
        if (sendEmailUser != null && sendEmailUser.isVisible())
            importParams.put("sentEmail", sendEmailUser.getValue());

        if (requestChangePassword != null && requestChangePassword.isVisible())
            importParams.put("requestChangePassword", requestChangePassword.getValue());

        ImportCsvResult csvResult;

        csvResult = importerService.importEntity(uploadFD, type, importParams);

        // The panel is not cleared here, so the results are added after whatever the last upload
        // left there.
        constructResultMessages(csvResult);
    }

    public void close() {
        close("close");
    }

    /**
     * Adds Vaadin labels straight into the unwrapped result panel. When getHasError is false, one
     * success label is added; otherwise there is one error label per key of getErrors, captioned
     * by toStringError for that key. The row sets in the map values are not read here.
     */
    protected void constructResultMessages(ImportCsvResult csvResult) {
        AbstractOrderedLayout vResultPanel = (AbstractOrderedLayout) WebComponentsHelper.unwrap(resultPanel);
        if (!csvResult.getHasError()) {
            com.vaadin.ui.Label successLabel = new com.vaadin.ui.Label(getMessage("successful"));
            successLabel.setStyleName("thesis-successful");
            successLabel.setWidth("450");
            vResultPanel.addComponent(successLabel);
        } else {
            for (Map.Entry<String, Set<Integer>> entry : csvResult.getErrors().entrySet()) {
                String errorCaption = csvResult.toStringError(entry.getKey());
                com.vaadin.ui.Label errorLabel = new com.vaadin.ui.Label(errorCaption);
                errorLabel.setStyleName("thesis-error");
                errorLabel.setWidth("450");
                vResultPanel.addComponent(errorLabel);
            }
        }
    }

    /**
     * isError is unboxed, so it must not be null.
     */
    protected void setErrorDetect(Boolean isError) {
        rowCountLabel.setVisible(!isError);
        fileErrorLabel.setVisible(isError);
    }

    protected void visibleRow(Label label, Component component, boolean isVisible) {
        label.setVisible(isVisible);
        component.setVisible(isVisible);
    }

    /**
     * Builds a result holding one error under the uploadErrorLine message, with the number 2 in
     * its set.
     */
    protected ImportCsvResult createInvalidFileHeaderCheckResult() {
        return new ImportCsvResult().addError(getMessage("uploadErrorLine"), 2);
    }

    /**
     * Tolerates a missing result panel, for which there is then nothing to clear.
     */
    protected void clearResultMessages() {
        if (resultPanel != null) {
            resultPanel.removeAll();
        }
    }

    /**
     * Builds the template link's action, passing the dialog's frame so the download is shown
     * there.
     */
    protected Action getExportAction(ImporterService.ImportEntitiesTypes type, String fileName) {
        return new ExportAction(type, fileName, frame, importerService);
    }

    /**
     * Download action for a type's CSV template; it keeps only the type, name, frame and service,
     * so the template text is fetched again on each click.
     */
    protected static class ExportAction extends AbstractAction {

        protected ImporterService.ImportEntitiesTypes type;
        protected Frame frame;
        protected ImporterService importerService;
        protected String fileName;

        public ExportAction(ImporterService.ImportEntitiesTypes type, String fileName, Frame frame,
                            ImporterService importerService) {
            super(fileName);
            this.type = type;
            this.frame = frame;
            this.fileName = fileName;
            this.importerService = importerService;
        }

        @Override
        public void actionPerform(Component component) {
            ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.class);
            // Shows the download within the current frame rather than in a new window.
            exportDisplay.setShowNewWindow(false);
            exportDisplay.setFrame(frame);

            exportDisplay.show(getDataProvider(), this.fileName, ExportFormat.CSV);
        }

        protected ExportDataProvider getDataProvider() {
            // The template text is encoded as UTF-8 bytes; a null result from the service would
            // fail at getBytes.
            String data = importerService.getTemplateContent(this.type);

            return new ByteArrayDataProvider(data.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns an empty caption whatever name super received; the button's caption is set by
         * init.
         */
        @Override
        public String getCaption() {
            return "";
        }
    }
}
