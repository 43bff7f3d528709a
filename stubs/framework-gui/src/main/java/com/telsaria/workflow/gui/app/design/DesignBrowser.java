/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.design;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.workflow.core.app.DesignerService;
import com.telsaria.workflow.core.entity.Design;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * The browser of the process designs ("designTable"): opens a design in the process designer,
 * imports and exports designs as zip archives, deploys a design as a process (saying why where it fails) and
 * uploads a design's notification matrix.
 */
public class DesignBrowser extends AbstractLookup {

    /** The screen that asks for a file and hands its bytes back (see {@link DesignImportDialog}). */
    public static final String IMPORT_DIALOG_ID = "wf$Design.import";
    public static final String DEPLOY_WINDOW_ID = "wf$Design.deploy";

    @Inject
    protected Table<Design> designTable;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected ExportDisplay exportDisplay;
    @Inject
    protected DesignerService service;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (designTable.getAction("design") == null) {
            designTable.addAction(new AbstractAction("design") {
                @Override
                public void actionPerform(Component component) {
                    Design design = designTable.getSingleSelected();
                    if (design != null) {
                        openDesigner(design.getId().toString());
                    }
                }
            });
        }
        if (designTable.getAction("import") == null) {
            designTable.addAction(new ImportAction());
        }
        if (designTable.getAction("export") == null) {
            designTable.addAction(new AbstractAction("export") {
                @Override
                public void actionPerform(Component component) {
                    Set<Design> selected = designTable.getSelected();
                    if (!selected.isEmpty()) {
                        exportDisplay.show(new ByteArrayDataProvider(service.exportDesigns(selected)), "Processes.zip", ExportFormat.ZIP);
                    }
                }
            });
        }
        if (designTable.getAction("deploy") == null) {
            designTable.addAction(new AbstractAction("deploy") {
                @Override
                public void actionPerform(Component component) {
                    Design design = designTable.getSingleSelected();
                    if (design != null) {
                        Map<String, Object> windowParams = new HashMap<>();
                        windowParams.put("design", design);
                        DeployDesignWindow window = (DeployDesignWindow) openWindow(DEPLOY_WINDOW_ID,
                                WindowManager.OpenType.DIALOG, windowParams);
                        window.addCloseListener(actionId -> afterDeploy(actionId, window.getErrorMsg()));
                    }
                }
            });
        }
        Component matrixButton = getComponent("notificationMatrix");
        if (matrixButton instanceof PopupButton && ((PopupButton) matrixButton).getAction("uploadNotificationMatrix") == null) {
            ((PopupButton) matrixButton).addAction(new UploadNotificationMatrixAction());
        }
        initColumns();
    }

    /**
     * After the deploy window: a failed deployment's message is shown (the compiler's errors one a line), a done
     * one is noticed; the list is refreshed (the design's compile time).
     */
    protected void afterDeploy(String actionId, String errorMsg) {
        if ("error".equals(actionId)) {
            showMessageDialog(messages.getMessage(DesignBrowser.class, "deploy.failed"),
                    String.valueOf(errorMsg).replace("\n", "<br/>"), MessageType.WARNING_HTML);
        } else if (Window.COMMIT_ACTION_ID.equals(actionId)) {
            showNotification(messages.getMessage(DesignBrowser.class, "deploy.done"), NotificationType.HUMANIZED);
        }
        designTable.getDatasource().refresh();
    }

    /** Adds the table's generated columns; none in the base browser. */
    protected void initColumns() {
    }

    /** Opens the process designer's page of the design in a new browser tab. */
    protected void openDesigner(String designId) {
        Configuration configuration = AppBeans.get(Configuration.NAME);
        String url = configuration.getConfig(GlobalConfig.class).getWebAppUrl() + "/wfdesigner/?id=" + designId;
        showWebPage(url, Collections.singletonMap("target", "_blank"));
    }

    /** Asks for a design archive and imports its designs. */
    protected class ImportAction extends AbstractAction {

        protected ImportAction() {
            super("import");
        }

        @Override
        public void actionPerform(Component component) {
            final DesignImportDialog dialog = (DesignImportDialog) openWindow(IMPORT_DIALOG_ID, WindowManager.OpenType.DIALOG);
            dialog.addCloseListener(actionId -> {
                if (Window.COMMIT_ACTION_ID.equals(actionId) && dialog.getBytes() != null) {
                    service.importDesigns(dialog.getBytes());
                    designTable.getDatasource().refresh();
                }
            });
        }
    }

    /** Asks for a notification matrix workbook and stores it in the selected design. */
    protected class UploadNotificationMatrixAction extends AbstractAction {

        protected UploadNotificationMatrixAction() {
            super("uploadNotificationMatrix");
        }

        @Override
        public void actionPerform(Component component) {
            final Design selected = designTable.getSingleSelected();
            if (selected == null) {
                return;
            }
            final DesignImportDialog dialog = (DesignImportDialog) openWindow(IMPORT_DIALOG_ID, WindowManager.OpenType.DIALOG);
            dialog.addCloseListener(actionId -> {
                if (Window.COMMIT_ACTION_ID.equals(actionId) && dialog.getBytes() != null) {
                    Design design = getDsContext().getDataSupplier().reload(selected, "_local");
                    design.setNotificationMatrix(dialog.getBytes());
                    design.setNotificationMatrixUploaded(true);
                    getDsContext().getDataSupplier().commit(new CommitContext(Collections.singleton(design)));
                    service.saveNotificationMatrixFile(design);
                    designTable.getDatasource().refresh();
                }
            });
        }
    }
}
