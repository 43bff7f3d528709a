/*
 * Lookup screen that lists office files and their documents. When params carry a nomenclature, the
 * files are fixed to that nomenclature; otherwise the user filters with a simple hard filter or
 * with the generic filter, depending on a per-user mode flag. init wires the table actions and
 * datasource listeners first, then chooses the mode. Applying a filter resolves a nomenclature
 * entity through loadOfficeFileNomenclature, reloads officeFilesDs with a custom query bound to
 * that entity, and then reloads docsDs. Switching modes stores the simple-filter field values in
 * fields and restores them when simple mode returns, and saveSettings keeps the mode per screen
 * id.
 */
package com.telsaria.thesis.web.ui.officefile;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.filter.QueryFilter;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.ThesisReportService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.app.NomenclatureYearTools;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.gui.components.filter.ThesisWebFilter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public class OfficeFileBrowser extends AbstractLookup {
    /**
     * Key suffix that is joined to the frame id, so each screen stores its own mode flag.
     */
    protected static final String SETTING_MODE_NAME = "isSimpleMode";

    @Inject
    protected Configuration configuration;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected NomenclatureYearTools nomenclatureYearTools;

    @Inject
    protected UserSettingService userSettingService;

    @Inject
    protected ThesisReportService thesisReportService;

    @Inject
    protected DocService docService;

    @Inject
    private UserSession userSession;

    @Inject
    protected CollectionDatasource<Doc, UUID> docsDs;

    @Inject
    protected BoxLayout nomenclatureFilter;

    @Inject
    protected ThesisWebFilter genericFilter;

    @Inject
    protected LookupField<Integer> year;

    @Inject
    protected LookupField<Organization> organization;

    @Inject
    protected LookupField<Department> department;

    @Inject
    protected Button apply;

    @Inject
    protected GroupTable officeFilesTable;

    @Inject
    protected GroupDatasource<OfficeFile, UUID> officeFilesDs;

    @Inject
    protected CollectionDatasource<Organization, UUID> organizationsDs;

    @Inject
    protected LookupField<OfficeFileNomenclature> nomenclature;

    @Inject
    protected GroupTable docsTable;

    @Inject
    protected BoxLayout hardFilter;

    @Inject
    protected LookupField<Integer> yearHF;

    @Inject
    protected LookupField<Organization> organizationHF;

    @Inject
    protected LookupField<Department> departmentHF;

    @Inject
    protected TextField<String> nameHF;

    @Inject
    protected Button extendModeButton;

    /**
     * Query filter taken from officeFilesDs during init and put back each time simple mode is
     * applied.
     */
    protected QueryFilter officeFilesQueryFilter;

    // Simple filter values kept while the extended mode is on
    protected Integer yearHFValue;
    protected Organization organizationHFValue;
    protected Department departmentHFValue;
    protected String nameHFValue;

    /**
     * Starts as true, is replaced by the stored user setting in loadModeSetting, and is flipped by
     * setExtendMode.
     */
    protected boolean isSimpleMode = true;

    @Override
    public void init(Map<String, Object> params) {
        initActions();
        genericFilter.setSimpleModeAvailable(false);
        genericFilter.setFtsButtonAction(createFtsButtonAction());
        nomenclatureYearTools.initYearLookupField(yearHF);
        organizationsDs.refresh();
        // Taken before applyExtendMode runs, so simple mode can later restore exactly this filter.
        officeFilesQueryFilter = officeFilesDs.getQueryFilter();

        // Opened for a given nomenclature: show only its office files
        if (params.get("nomenclature") != null) {
            // In this mode only nomenclatureFilter stays visible, the mode cannot be switched, and
            // data loads at once using the nomenclature's own year, organization and department.
            extendModeButton.setVisible(false);
            nomenclatureFilter.setVisible(true);
            genericFilter.setVisible(false);
            OfficeFileNomenclature officeFileNomenclature = (OfficeFileNomenclature) params.get("nomenclature");
            nomenclature.setValue(officeFileNomenclature);
            nomenclatureYearTools.initYearLookupField(year);
            year.setValue(officeFileNomenclature.getYear());
            organization.setValue(officeFileNomenclature.getOrganization());
            department.setValue(officeFileNomenclature.getDepartment());

            refreshDs(officeFileNomenclature, officeFileNomenclature.getYear(),
                    officeFileNomenclature.getOrganization(), officeFileNomenclature.getDepartment());
            hardFilter.setVisible(false);
        } else {
            nomenclatureFilter.setVisible(false);
            // The stored mode has to be loaded before applyExtendMode, because the flag decides
            // which filter panel is shown.
            loadModeSetting();
            applyExtendMode();
        }

        // Changing the organization clears the department, so a department picked for the previous
        // organization does not stay with the new one; the hard filter fields below are paired the
        // same way.
        organization.addValueChangeListener(e -> {
            department.setValue(null);
        });

        organizationHF.addValueChangeListener(e -> {
            departmentHF.setValue(null);
        });
    }

    protected void loadModeSetting() {
        String mode = userSettingService.loadSetting(getFrame().getId() + "." + SETTING_MODE_NAME);
        // toBooleanObject returns null for a missing or unrecognized value, and isNotFalse treats
        // null as true, so simple mode is the default and only text parsed as false selects
        // extended mode.
        isSimpleMode = BooleanUtils.isNotFalse(BooleanUtils.toBooleanObject(mode));
        setExtendModeButtonCaption();
    }

    protected AbstractAction createFtsButtonAction() {
        // Installed as the generic filter's full-text-search button action; pressing it toggles
        // the mode, so from extended mode it leads back to simple mode.
        return new AbstractAction("modeAction") {
            @Override
            public void actionPerform(Component component) {
                setExtendMode();
            }
        };
    }

    @Override
    public void saveSettings() {
        super.saveSettings();

        // Stored as "true" or "false" under the same key that loadModeSetting reads.
        userSettingService.saveSetting(getFrame().getId() + "." + SETTING_MODE_NAME, String.valueOf(isSimpleMode));
    }

    protected void initActions() {
        initOfficeTableActions();

        // Must run after initOfficeTableActions, because the listeners capture the actions
        // registered under "remove" and "edit", and only then does "edit" refer to the replacement
        // EditAction; the edit action is dereferenced without a null check.
        createOfficeFileDsListeners();

        createDocDsListeners();

        initPrintActions();

        initDocsTableActions();

        apply.setAction(new AbstractAction("apply", configuration.getConfig(ClientConfig.class).getFilterApplyShortcut()) {
            @Override
            public void actionPerform(Component component) {
                OfficeFileNomenclature officeFileNomenclature = nomenclature.getValue();
                Integer nomenclatureYear = year.getValue();
                Organization nomenclatureOrganization = organization.getValue();
                Department nomenclatureDepartment = department.getValue();
                // Department is optional, but nomenclature, year and organization are all
                // required; if any is missing the user only gets a notification and nothing
                // reloads.
                if (officeFileNomenclature == null || nomenclatureYear == null || nomenclatureOrganization == null) {
                    showNotification(getMessage("NoItemsSelected"), NotificationType.HUMANIZED);
                } else {
                    refreshDs(officeFileNomenclature, nomenclatureYear, nomenclatureOrganization, nomenclatureDepartment);
                }
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Apply");
            }
        });
    }

    protected void createDocDsListeners() {
        Action editDocAction = docsTable.getAction("edit");
        docsDs.addItemChangeListener(e -> {
            // The owner is the button bound to the action; without one there is nothing to enable.
            if ((editDocAction != null) && (editDocAction.getOwner() != null)) {
                ((Button) editDocAction.getOwner()).setEnabled(e.getItem() != null);
            }
        });
        // After a state change such as a refresh, the button is enabled only when the datasource
        // is VALID and has a current item.
        docsDs.addStateChangeListener(e -> {
            if ((editDocAction != null) && (editDocAction.getOwner() != null)) {
                ((Button) editDocAction.getOwner()).setEnabled(Datasource.State.VALID.equals(e.getState()) && (e.getDs().getItem() != null));
            }
        });
    }

    protected void createOfficeFileDsListeners() {
        Action removeAction = officeFilesTable.getAction("remove");
        Action newEditAction = officeFilesTable.getAction("edit");

        officeFilesDs.addItemChangeListener(e -> {
            if ((removeAction != null) && (removeAction.getOwner() != null)) {
                ((Button) removeAction.getOwner()).setEnabled(e.getItem() != null && removeAction.isEnabled());
            }
            if (newEditAction.getOwner() != null) {
                ((Button) newEditAction.getOwner()).setEnabled(e.getItem() != null);
            }
        });
        officeFilesDs.addStateChangeListener(e -> {
            if ((removeAction != null) && (removeAction.getOwner() != null)) {
                ((Button) removeAction.getOwner()).setEnabled(Datasource.State.VALID.equals(e.getState()) && (e.getDs().getItem() != null));
            }
            if (newEditAction.getOwner() != null) {
                ((Button) newEditAction.getOwner()).setEnabled(Datasource.State.VALID.equals(e.getState()) && (e.getDs().getItem() != null));
            }
        });
    }

    protected void initPrintActions() {
        PopupButton printButton = (PopupButton) getComponent("printButton");
        if (printButton != null) {
            // When the default message locale is English, the print menu is hidden and no report
            // actions are added.
            if (Locale.ENGLISH.equals(messages.getTools().getDefaultLocale())) {
                printButton.setVisible(false);
                return;
            }

            // Each of the four reports is added only if the current user may run the report whose
            // localized name is looked up here. getSingleSelected serves only as a check that
            // something is selected, and all selected office files go to printBulkReport together
            // with the message key.
            String reportName = messages.getMessage(ThesisPrintManager.class, "printCoverReportName");
            if (thesisReportService.isReportAvailableForCurrentUser(reportName)) {
                printButton.addAction(new AbstractAction("printCover") {
                    @Override
                    public void actionPerform(Component component) {
                        if (officeFilesTable.getSingleSelected() != null) {
                            AppBeans.get(ThesisPrintManager.class)
                                    .printBulkReport("printCoverReportName", officeFilesTable.getSelected());

                        } else {
                            showNotification(messages.getMessage(getClass(), "notifications.noSelectedEntity"),
                                    NotificationType.HUMANIZED);
                        }

                    }
                });
            }

            reportName = messages.getMessage(ThesisPrintManager.class, "printDocumentListReportName");
            if (thesisReportService.isReportAvailableForCurrentUser(reportName)) {
                printButton.addAction(new AbstractAction("printDocumentList") {
                    @Override
                    public void actionPerform(Component component) {
                        if (officeFilesTable.getSingleSelected() != null) {
                            AppBeans.get(ThesisPrintManager.class)
                                    .printBulkReport("printDocumentListReportName", officeFilesTable.getSelected());
                        } else {
                            showNotification(messages.getMessage(getClass(), "notifications.noSelectedEntity"),
                                    NotificationType.HUMANIZED);
                        }
                    }
                });
            }

            reportName = messages.getMessage(ThesisPrintManager.class, "printWitnessPageReportName");
            if (thesisReportService.isReportAvailableForCurrentUser(reportName)) {
                printButton.addAction(new AbstractAction("printWitnessPage") {
                    @Override
                    public void actionPerform(Component component) {
                        if (officeFilesTable.getSingleSelected() != null) {
                            AppBeans.get(ThesisPrintManager.class)
                                    .printBulkReport("printWitnessPageReportName", officeFilesTable.getSelected());
                        } else {
                            showNotification(messages.getMessage(getClass(), "notifications.noSelectedEntity"),
                                    NotificationType.HUMANIZED);
                        }
                    }
                });
            }

            reportName = messages.getMessage(ThesisPrintManager.class, "printDeputyCardReportName");
            if (thesisReportService.isReportAvailableForCurrentUser(reportName)) {
                printButton.addAction(new AbstractAction("printDeputyCard") {
                    @Override
                    public void actionPerform(Component component) {
                        if (officeFilesTable.getSingleSelected() != null) {
                            AppBeans.get(ThesisPrintManager.class)
                                    .printBulkReport("printDeputyCardReportName", officeFilesTable.getSelected());
                        } else {
                            showNotification(messages.getMessage(getClass(), "notifications.noSelectedEntity"),
                                    NotificationType.HUMANIZED);
                        }
                    }
                });
            }

            // If no report passed its availability check, the print button has no actions and
            // stays hidden.
            printButton.setVisible(CollectionUtils.isNotEmpty(printButton.getActions()));
        }
    }


    protected void initDocsTableActions() {
        ClientConfig clientConfig = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
        docsTable.addAction(new AbstractAction("edit", clientConfig.getTableEditShortcut()) {
            @Override
            public void actionPerform(Component component) {
                final Entity item = docsTable.getDatasource().getItem();
                if (item == null) {
                    return;
                }
                // The editor id is built from the item's meta class name plus ".edit", so each
                // document type opens its own editor, for example a meta class named X opens
                // "X.edit".
                String metaClassName = item.getMetaClass().getName();
                Window window = openEditor(metaClassName + ".edit", item, WindowManager.OpenType.THIS_TAB);
                // The documents list is refreshed whenever the editor window closes, whatever the
                // close action id was.
                window.addListener(actionId -> {
                    docsTable.getDatasource().refresh();
                });
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Edit");
            }
        });
    }

    protected void initOfficeTableActions() {
        officeFilesTable.addAction(new RemoveAction(officeFilesTable) {
            @Override
            protected void confirmAndRemove(Set selected) {
                // Before any confirmation, each selected file is checked in turn; the first one
                // with documents stops the whole removal, and nothing is deleted.
                for (OfficeFile officeFile : (Set<OfficeFile>) selected) {
                    long count = docService.isOfficeFileContainsDocs(officeFile);
                    if (count > 0) {
                        // The service returns a document count, which fills the message's format
                        // placeholder; a file holding 3 documents is reported with the number 3.
                        showNotification(String.format(getMessage("officeFileContainsDocs"), count), NotificationType.ERROR_HTML);
                        return;
                    }
                }
                super.confirmAndRemove(selected);
            }

        });

        // The default edit action is removed before the replacement is added under the same "edit"
        // id, so the table holds only one edit action.
        Action editAction = officeFilesTable.getAction("edit");
        if (editAction != null) {
            officeFilesTable.removeAction(editAction);
        }

        Action newEditAction = new EditAction(officeFilesTable) {
            @Override
            protected void afterWindowClosed(Window window) {
                // Reloads the office files after the editor closes, so changes made in the editor
                // show up in the table.
                officeFilesDs.refresh();
            }
        };

        officeFilesTable.addAction(newEditAction);
    }

    protected void refreshDs(OfficeFileNomenclature nomenclature, Integer year, Organization organization, Department department) {
        // With no criteria at all, both datasources simply reload with their current query.
        if (nomenclature == null && year == null && organization == null && department == null) {
            refreshDs();
        } else {
            // Selects office files linked to the nomenclature id through the relation entity,
            // limited to a state value of at most 20; distinct removes duplicates when several
            // relation rows match one file.
            String query = "select distinct o from df$OfficeFile o, df$OfficeFileNomenclatureRelation num where " +
                    "num.officeFile = o and num.nomenclature.id = :custom$nomenclature and o.state <= 20";
            officeFilesDs.setQuery(query);
            // The passed nomenclature is not bound directly: loadOfficeFileNomenclature looks one
            // up by its name together with the year, organization and department, so a different
            // year can select another entity that has the same name.
            officeFilesDs.refresh(Collections.singletonMap("nomenclature", loadOfficeFileNomenclature(nomenclature, year, organization, department)));
            docsDs.refresh();
            // The table is grouped, so expanding all groups makes the reloaded files visible
            // straight away.
            officeFilesTable.expandAll();
        }
    }

    public void refreshDs() {
        officeFilesDs.refresh();
        docsDs.refresh();
    }

    public OfficeFileNomenclature loadOfficeFileNomenclature(OfficeFileNomenclature nomenclature, Integer year, Organization organization, Department department) {
        LoadContext<OfficeFileNomenclature> ctx = new LoadContext<>(OfficeFileNomenclature.class);
        // Every optional condition starts with "and", and the first one is later turned into
        // "where"; with all arguments null the query has no conditions at all.
        String query = "select ofn from df$OfficeFileNomenclature ofn " +
                (nomenclature != null ? "and ofn.name = :name " : "") +
                (organization != null ? "and ofn.organization.id = :organization " : "") +
                (department != null ? "and ofn.department.id = :department " : "") +
                (year != null ? " and ofn.year = :year " : "");
        // With only organization and year set, the text "ofn and ofn.organization.id =
        // :organization  and ofn.year = :year" becomes "ofn where ofn.organization.id =
        // :organization  and ofn.year = :year".
        query = query.replaceFirst("and", "where");
        LoadContext.Query loadQuery = new LoadContext.Query(query);
        // Parameters are set under the same null checks as the query fragments, so each named
        // parameter in the text gets a value and no unused one is added.
        if (nomenclature != null) {
            loadQuery.setParameter("name", nomenclature.getName());
        }
        if (organization != null) {
            loadQuery.setParameter("organization", organization.getId());
        }
        if (department != null) {
            loadQuery.setParameter("department", department.getId());
        }
        if (year != null) {
            loadQuery.setParameter("year", year);
        }

        ctx.setQuery(loadQuery);
        return getDsContext().getDataSupplier().load(ctx);
    }

    /**
     * Public entry point for the mode toggle; it flips the flag and applies it at once.
     */
    public void setExtendMode() {
        isSimpleMode = !isSimpleMode;
        applyExtendMode();
    }

    protected void applyExtendMode() {
        // The extended-mode button is shown only in simple mode; while the generic filter is
        // visible, the toggle is reached through its full-text-search button.
        extendModeButton.setVisible(isSimpleMode);
        if (!isSimpleMode) {
            // Values must be saved before the fields are cleared; this way the generic filter mode
            // starts with empty hard-filter fields, and the values can be restored later.
            readSimpleFilterParams();
            cleanSimpleFilterParams();
        }
        hardFilter.setVisible(isSimpleMode);
        genericFilter.setVisible(!isSimpleMode);
        if (isSimpleMode) {
            nameHF.requestFocus();
            // Restores the filter captured during init, then puts the saved simple-filter values
            // back into their fields.
            officeFilesDs.setQueryFilter(officeFilesQueryFilter);
            setSimpleFilterParams();
        }
    }

    protected void setExtendModeButtonCaption() {
        extendModeButton.setCaption(String.format(
                messages.getMessage(ThesisWebFilter.class, "modeCaption"),
                messages.getMessage(ThesisWebFilter.class, "button.extendedModeCaption")
        ));
    }

    protected void cleanSimpleFilterParams() {
        yearHF.setValue(null);
        organizationHF.setValue(null);
        departmentHF.setValue(null);
        nameHF.setValue(null);
    }

    protected void readSimpleFilterParams() {
        yearHFValue = yearHF.getValue();
        organizationHFValue = organizationHF.getValue();
        departmentHFValue = departmentHF.getValue();
        nameHFValue = nameHF.getValue();
    }

    protected void setSimpleFilterParams() {
        yearHF.setValue(yearHFValue);
        organizationHF.setValue(organizationHFValue);
        departmentHF.setValue(departmentHFValue);
        nameHF.setValue(nameHFValue);
    }

    protected boolean checkOptimisticLock(OfficeFile officeFile) {
        // Reloads the file with the datasource's view and compares versions; a different version
        // means the displayed copy is stale.
        OfficeFile reloaded = getDsContext().getDataSupplier().reload(officeFile, officeFilesDs.getView());
        if (reloaded.getVersion().compareTo(officeFile.getVersion()) != 0) {
            // On a version mismatch the user is notified, both lists reload, the selection is
            // cleared, and true is returned, while equal versions return false.
            showNotification(getMessage("officeFileOptimisticLock"), NotificationType.HUMANIZED);
            refreshDs();
            officeFilesTable.setSelected((Entity) null);
            return true;
        }
        return false;
    }
}
