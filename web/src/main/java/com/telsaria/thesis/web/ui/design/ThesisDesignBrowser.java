/*
 * Customizes the inherited design browser: after the parent screen is set up, it removes or hides
 * some of its buttons and actions and adds its own. The create popup gets a "new design" action
 * and an XPDL upload action. The export, import and matrix-upload actions are replaced, and the
 * split panel is collapsed to its table side. An XPDL upload flows from fileUploadField into
 * ImportXPDLAction. That action reads the temp file into bytes, checks the extension and that the
 * XML is well formed, and passes the bytes to thesisDesignService. It then deletes the temp file,
 * refreshes the table and opens the designer on the new design. A generated column lets a user
 * download a design's notification matrix as XLS or XLSX.
 */
package com.telsaria.thesis.web.ui.design;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.KeyCombination;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.telsaria.thesis.core.app.ThesisDesignService;
import com.telsaria.thesis.core.exception.XPDLImportException;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.gui.components.UploadPopupButton;
import com.telsaria.thesis.web.gui.components.ThesisWebSplitPanel;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.gui.app.design.DesignBrowser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.tika.Tika;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class ThesisDesignBrowser extends DesignBrowser {

    @Inject
    protected ThesisDesignService thesisDesignService;

    @Inject
    protected UploadPopupButton createPopupButton;

    @Inject
    protected PopupButton notificationMatrix;

    @Inject
    protected FileUploadingAPI fileUploadingAPI;

    @Inject
    protected DataSupplier dataSupplier;

    protected FileUploadField fileUploadField;

    @Inject
    protected BoxLayout variablesBox;

    @Inject
    protected SplitPanel mainBox;

    @Inject
    protected Filter genericFilter;

    @Inject
    protected TableSettingsPopupButton tableSettings;


    @Override
    public void init(Map<String, Object> params) {
        // The parent init must run first, because every replace step below looks up buttons and
        // actions that the parent placed on designTable and notificationMatrix.
        super.init(params);

        // Runs before makeImportXPDLAction, so the create action is added to createPopupButton
        // before the upload entry.
        replaceCreateAction();

        makeImportXPDLAction();

        replaceExportAction();

        replaceImportAction();

        replaceMatrixUploadAction();

        replaceEditDesignerActions();

        // With variablesBox removed, only one side of mainBox is left. The cast requires the
        // injected panel to be a ThesisWebSplitPanel, and locking keeps the divider from being
        // dragged.
        mainBox.remove(variablesBox);
        ((ThesisWebSplitPanel) mainBox).hide();
        mainBox.setLocked(true);
    }

    protected void replaceCreateAction() {
        Button basicCreateBtn = null;
        // The loop keeps the last component whose id is createButtonBP. If none matches,
        // basicCreateBtn stays null and nothing is removed.
        if (designTable.getButtonsPanel().getComponents().size() > 0) {
            for (Component component : designTable.getButtonsPanel().getComponents()) {
                if ("createButtonBP".equals(component.getId())) {
                    basicCreateBtn = (Button) component;
                }
            }
        }
        if (basicCreateBtn != null) {
            designTable.getButtonsPanel().remove(basicCreateBtn);
        }

        // getComponent may return null here, and that is tolerated, unlike the getComponentNN
        // lookups in replaceEditDesignerActions.
        Button basicEditProcessVariablesBtn = (Button) designTable.getButtonsPanel().getComponent("editProcessVariablesButtonBP");
        if (basicEditProcessVariablesBtn != null) {
            basicEditProcessVariablesBtn.setVisible(false);
        }

        final Action editProcessVariablesAction = designTable.getAction("editProcessVariables");
        if (editProcessVariablesAction != null) {
            editProcessVariablesAction.setVisible(false);
        }

        // afterCommit receives the saved design, and its id string is passed to openDesigner, so
        // creating a design leads straight into editing it.
        CreateAction actionNew = new CreateAction(designTable, WindowManager.OpenType.DIALOG) {
            @Override
            protected void afterCommit(Entity entity) {
                openDesigner(entity.getId().toString());
            }
        };
        actionNew.setCaption(getMessage("actions.newDesign"));

        createPopupButton.addAction(actionNew);
    }

    protected void replaceExportAction() {
        // Any existing action with id export is removed first, so after this the table holds only
        // ThesisExportAction under that id.
        Action exportAction = designTable.getAction("export");
        if (exportAction != null)
            designTable.removeAction(exportAction);
        designTable.addAction(new ThesisExportAction());
    }

    protected void makeImportXPDLAction() {
        // The returned field is kept because ImportXPDLAction reads the uploaded file id and name
        // from it. setAccept only narrows the browser file chooser, and only when the unwrapped
        // widget is a CubaFileUpload; the action still checks the name itself.
        fileUploadField = createPopupButton.addUploadAction(new ImportXPDLAction());
        final com.vaadin.ui.Component upload = WebComponentsHelper.unwrap(fileUploadField);
        if (upload instanceof CubaFileUpload) {

            CubaFileUpload cubaFileUpload = (CubaFileUpload) upload;

            cubaFileUpload.setAccept(".xpdl");
        }
    }

    protected void replaceImportAction() {
        Action importAction = designTable.getAction("import");
        if (importAction != null)
            designTable.removeAction(importAction);
        designTable.addAction(new ThesisImportAction());
    }

    protected void replaceMatrixUploadAction() {
        // Uses the same remove-then-add pattern as the export and import replacements, this time
        // on the notification matrix popup.
        Action action = notificationMatrix.getAction("uploadNotificationMatrix");
        if (action != null) {
            notificationMatrix.removeAction(action);
        }
        notificationMatrix.addAction(new ThesisMatrixUploadAction());
    }

    protected void replaceEditDesignerActions() {
        // getComponentNN throws if editButtonBP or designButtonBP is missing, so this step
        // requires the parent's buttons panel to contain both.
        Button editButtonBP = (Button) designTable.getButtonsPanel().getComponentNN("editButtonBP");
        designTable.getButtonsPanel().remove(editButtonBP);

        String editCaption = messages.getMainMessage("actions.Edit");
        Button designButtonBP = (Button)designTable.getButtonsPanel().getComponentNN("designButtonBP");
        designButtonBP.setCaption(editCaption);

        // The edit action gets the editType caption and loses its shortcut, while the design
        // action takes the generic Edit caption and the Enter key, so Enter opens the designer.
        Action editAction = designTable.getAction("edit");
        if (editAction != null) {
            editAction.setCaption(getMessage("editType"));
            editAction.setShortcut(null);
        }
        Action designAction = designTable.getAction("design");
        if (designAction != null) {
            designAction.setCaption(editCaption);
            designAction.setShortcutCombination(new KeyCombination(KeyCombination.Key.ENTER));
        }
    }

    @Override
    protected void initColumns() {
        // BooleanUtils.isTrue treats both null and false as not uploaded. Those rows get a
        // notUploaded label; uploaded rows get a link button.
        designTable.addGeneratedColumn("notificationMatrix", item -> {
            final Design entity = item;
            if (BooleanUtils.isTrue(entity.getNotificationMatrixUploaded())) {
                final Button button = componentsFactory.createComponent(Button.class);
                button.setStyleName("link");
                button.setAction(new AbstractAction("showNotificationMatrix") {
                    @Override
                    public void actionPerform(Component component) {
                        // The matrix bytes come from a fresh reload of the design under the _local
                        // view, not from the row object held by the table.
                        Design d = getDsContext().getDataSupplier().reload(entity, "_local");
                        byte[] notificationMatrixBytes = d.getNotificationMatrix();
                        ExportFormat exportFormat = getExportFormat(notificationMatrixBytes);
                        exportDisplay.show(new ByteArrayDataProvider(d.getNotificationMatrix()), "NotificationMatrix", exportFormat);
                    }

                    // Tika sniffs the type from the bytes themselves. Only an exact
                    // application/vnd.ms-excel result gives XLS; any other result, unknown ones
                    // included, falls back to XLSX.
                    protected ExportFormat getExportFormat(byte[] provider) {
                        Tika tika = new Tika();

                        String detect = tika.detect(provider);

                        if ("application/vnd.ms-excel".equals(detect)) {
                            return ExportFormat.XLS;
                        }

                        return ExportFormat.XLSX;
                    }
                });
                return button;
            } else {
                Label label = componentsFactory.createComponent(Label.class);
                label.setValue(getMessage("notUploaded"));
                return label;
            }
        });
    }

    protected class ImportXPDLAction extends AbstractAction {
        /**
         * Holds the content of the latest upload between the read step and the import step of
         * actionPerform.
         */
        byte[] bytes;
        protected ImportXPDLAction() {
            super("importXPDL");
        }

        @Override
        public void actionPerform(Component component) {
            // Assumes an upload has completed, since both the temp file id and the name are read
            // from fileUploadField.
            final UUID tempFileId = fileUploadField.getFileId();
            final File file = fileUploadingAPI.getFile(tempFileId);
            // Check file extension
            String fileName = fileUploadField.getFileName();
            boolean extensionCheck = false;
            // The match is a case-sensitive endsWith with no dot, so proc.xpdl and procxpdl pass
            // while proc.XPDL is rejected.
            for (String ext : Collections.singletonList("xpdl")) {
                if (fileName.endsWith(ext)) {
                    extensionCheck = true;
                }
            }
            if (!extensionCheck) {
                showMessageDialog(messages.getMessage(ThesisDesignBrowser.class, "notification.importFailed"),
                        messages.getMessage(ThesisDesignBrowser.class, "xpdlFileFormat"), MessageType.WARNING_HTML);
                return;
            }

            try {
                InputStream fileInput = new FileInputStream(file);
                // The whole file is read into memory, and a read failure is rethrown unchecked
                // instead of being shown in a dialog.
                bytes = IOUtils.toByteArray(fileInput);
                fileInput.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            try {
                SAXReader saxReader = new SAXReader();
                // Do not resolve external entities of the uploaded document
                saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                // Check that the file is well-formed XML
                saxReader.read(new ByteArrayInputStream(bytes));
            } catch (DocumentException e) {
                showMessageDialog(messages.getMessage(XPDLImportDialog.class, "notification.importFailed"),
                        messages.getMessage(XPDLImportDialog.class, "xmlFileFormat"), MessageType.WARNING_HTML);
                return;
            }

            try {
                Design design = thesisDesignService.importXPDLDesign(bytes, true, true);

                // The temp file is deleted only after importXPDLDesign returns. Refreshing the
                // datasource makes the new design appear in the table before the designer opens on
                // it.
                fileUploadingAPI.deleteFile(tempFileId);

                designTable.getDatasource().refresh();

                openDesigner(design.getId().toString());
            } catch (XPDLImportException xpdlEx) {
                // A development problem is raised as an unchecked exception carrying the caption.
                // Otherwise the dialog shows either the caption alone or, when a description
                // exists, both parts joined with br tags, which WARNING_HTML renders as HTML.
                if (xpdlEx.developmentProblem) {
                    throw new RuntimeException(xpdlEx.caption);
                }
                if (xpdlEx.description == null)
                    showMessageDialog(
                            getMessage("notification.importFailed"),
                            xpdlEx.caption,
                            MessageType.WARNING_HTML
                    );
                else {
                    String message = messages.getMessage(ThesisDesignBrowser.class, "xpdlImportError") + "<br/>" + xpdlEx.caption + "<br/><br/>"
                            + messages.getMessage(ThesisDesignBrowser.class, "xpdlImportDescription") + "<br/>" + xpdlEx.description;
                    showMessageDialog(
                            getMessage("notification.importFailed"),
                            message,
                            MessageType.WARNING_HTML
                    );
                }
            } catch (Exception ex) {
                // Any other failure, from the import, the temp file deletion or the refresh, is
                // wrapped and rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    protected class ThesisImportAction extends ImportAction {
        protected ThesisImportAction() {
            super();
        }
        @Override
        public void actionPerform(Component component) {
            // Sets the dialog width to 200 and then delegates to the inherited import behaviour
            // unchanged.
            getDialogOptions().setWidth(200);
            super.actionPerform(component);
        }
    }

    protected class ThesisMatrixUploadAction extends UploadNotificationMatrixAction {
        protected ThesisMatrixUploadAction() {
            super();
        }

        @Override
        public void actionPerform(Component component) {
            // Sets the dialog width to 220 and then delegates to the inherited notification matrix
            // upload unchanged.
            getDialogOptions().setWidth(220);
            super.actionPerform(component);
        }
    }

    protected class ThesisExportAction extends AbstractAction {
        protected ThesisExportAction() {
            super("export");
        }

        @Override
        public void actionPerform(Component component) {
            final Set selected = designTable.getSelected();
            // With nothing selected, the action does nothing and opens no dialog.
            if (selected.isEmpty())
                return;

            getDialogOptions().setWidth(250);
            final DesignNameDialog designNameDialog = (DesignNameDialog) openWindow("thesis$DesignNameDialog", WindowManager.OpenType.DIALOG);

            // The listener acts only when the dialog reports commit, so any other action id ends
            // without an export.
            designNameDialog.addListener(actionId -> {
                if (!"commit".equals(actionId))
                    return;

                try {
                    String name = designNameDialog.getArchiveName();
                    // The extension check is case-sensitive. For example, designs becomes
                    // designs.zip, a.zip is unchanged and A.ZIP becomes A.ZIP.zip.
                    if (!name.endsWith(".zip"))
                        name += ".zip";
                    // The selection captured when the action ran is exported. Any failure,
                    // including in exportDesigns, is shown as an error notification with the
                    // exception message.
                    exportDisplay.show(new ByteArrayDataProvider(service.exportDesigns(selected)), name, ExportFormat.ZIP);
                } catch (Exception e) {
                    showNotification(getMessage("notification.exportFailed"), e.getMessage(), NotificationType.ERROR);
                }
            });
        }
    }

}
