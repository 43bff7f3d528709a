/*
 * Sets up a browse frame for correspondents around a table that each subclass supplies through
 * getTable. It adds an edit action, an Excel export, a simple-search apply button and a CSV import
 * button to that table. init reads the CSV-visibility parameter first, then wires the edit action
 * and export, then calls initialCSVButton and initSearchSimple, so the flag is settled before the
 * import button's visibility is decided. The excel, importCSV and searchSimple buttons are each
 * null-checked, so a screen may leave any of them out. Subclasses may override getEntityFileType
 * to tell the import dialog which kind of entity to load.
 */
package com.telsaria.thesis.web.ui.correspondent;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.gui.components.WebFilter;
import com.telsaria.thesis.core.app.ImporterService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.web.actions.ThesisExcelAction;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.importCSV.ImportCSVDialog;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractCorrespondentBrowseFrame extends AbstractFrame {

    @Inject
    protected TextField searchSimpleText;

    @Inject
    protected Button searchSimple;

    @Inject
    protected Filter genericFilter;

    @Inject
    protected Button excel;

    @Inject
    protected Button importCSV;

    @Inject
    protected Security security;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionTools userSessionTools;

    @WindowParam
    protected WindowManager.OpenType openType;

    /**
     * Starts as true and stays true unless the screen parameter is present, in which case init
     * takes its value.
     */
    protected boolean importFromCsvVisible = true;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // This must run before initialCSVButton, which reads the flag when it sets the import
        // button's visibility.
        importFromCsvVisible = ThesisScreenParameters.CSV_IMPORT_BUTTON_VISIBLE.isPresent(params) ?
                ThesisScreenParameters.CSV_IMPORT_BUTTON_VISIBLE.get(params) : true;

        // getTable must already return the subclass's table here, since the edit action and every
        // later step use it.
        getTable().addAction(createEditAction());

        if (excel != null)
            excel.setAction(new ThesisExcelAction(getTable(), (WebFilter) getComponent("genericFilter")));

        initialCSVButton();
        initSearchSimple();
    }

    protected void initSearchSimple() {
        if (searchSimple != null) {
            // Pressing apply just reloads the table; the action reuses PickerField.OpenAction.NAME
            // as its id but shows the actions.Apply message as its caption.
            searchSimple.setAction(new AbstractAction(PickerField.OpenAction.NAME) {
                @Override
                public void actionPerform(Component component) {
                    getTable().refresh();
                }

                @Override
                public String getCaption() {
                    return AbstractCorrespondentBrowseFrame.this.getMessage("actions.Apply");
                }
            });

            // Focus goes to the text field when the simple search is shown, otherwise to the
            // generic filter, so both must be injected whenever searchSimple is.
            if (searchSimple.isVisible()) {
                searchSimpleText.requestFocus();
            } else {
                genericFilter.requestFocus();
            }
        }
    }

    /**
     * Builds the edit action for the subclass table; after the editor commits, the table's
     * datasource is reloaded so the row shows the saved values.
     */
    protected EditAction createEditAction() {
        EditAction action = new EditAction(getTable()) {
            @Override
            protected void afterCommit(Entity entity) {
                super.afterCommit(entity);
                target.getDatasource().refresh();
            }
        };
        // The editor opens the way the caller asked through the openType window parameter, falling
        // back to THIS_TAB when none was passed.
        action.setOpenType(openType == null ? WindowManager.OpenType.THIS_TAB : openType);
        return action;
    }

    protected abstract Table getTable();

    protected void initialCSVButton() {
        if (importCSV != null) {
            importCSV.setAction(new AbstractAction("importCSV") {
                @Override
                public String getCaption() {
                    // The button has an empty caption.
                    return "";
                }

                @Override
                public void actionPerform(Component component) {
                    // The import dialog gets this frame's caption and the entity type from
                    // getEntityFileType.
                    Map<String, Object> param = new HashMap<>();
                    param.put("captionName", getFrame().getCaption());
                    param.put("type", getEntityFileType());
                    ImportCSVDialog dialog =
                            (ImportCSVDialog) openWindow("df$importCSV", WindowManager.OpenType.DIALOG, param);
                    // Any action reported by the dialog, whatever its id, reloads the table.
                    dialog.addListener(actionId -> getTable().refresh());
                }
            });
            // Checks CREATE permission for the entity class behind the table's datasource meta
            // class.
            boolean permittedCreateReplacedCorrespondent = security.isEntityOpPermitted(metadata.getSession().getClass(
                    getTable().getDatasource().getMetaClass().getJavaClass()), EntityOp.CREATE
            );
            // The import button shows only when all three hold: the user is an administrator, the
            // screen parameter did not turn it off, and creating that entity is permitted.
            importCSV.setVisible(userSessionTools.isCurrentUserAdministrator() && importFromCsvVisible &&
                    permittedCreateReplacedCorrespondent);
        }
    }

    /**
     * Defaults to UNDEFINED; subclasses override it to name their entity type for the import.
     */
    protected ImporterService.ImportEntitiesTypes getEntityFileType() {
        return ImporterService.ImportEntitiesTypes.UNDEFINED;
    }

}
