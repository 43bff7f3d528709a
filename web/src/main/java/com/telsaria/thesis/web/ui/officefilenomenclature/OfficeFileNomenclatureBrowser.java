/*
 * Lookup and browse screen for the office file nomenclature tree. It is filtered by year,
 * organization and department, which are filled from the current user, request parameters or the
 * configured default organization. With a "subNomenclature" parameter it instead loads that
 * nomenclature's year, organization and department, excludes it, hides the filter, and refuses to
 * return it as the selection. Create, edit, remove, "show office files" and CSV import act on the
 * tree, and removal stays disabled while any office file references a selected nomenclature.
 */
package com.telsaria.thesis.web.ui.officefilenomenclature;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ImporterService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.app.NomenclatureYearTools;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.importCSV.ImportCSVDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public class OfficeFileNomenclatureBrowser extends AbstractLookup {

    /**
     * Same key as the literal "year" used elsewhere in this class, so both reach the datasource
     * query as one parameter.
     */
    protected static final String YEAR_PARAM = "year";

    protected CollectionDatasource nomenclaturesDs;
    protected TreeTable nomenclaturesTable;
    protected LookupField<Integer> yearLookup;
    protected LookupField<Organization> organizationLookup;
    /**
     * Injected by component id "department", unlike the other filter fields, which init fetches
     * with getComponent.
     */
    @Named("department")
    protected LookupField departmentLookup;
    protected CreateAction createAction;
    protected BoxLayout filter;
    /**
     * Non-null only in sub mode, where it is excluded from the list and rejected by the lookup
     * validator.
     */
    protected OfficeFileNomenclature subNomenclature;
    protected Button importCSV;
    protected Map<UUID, List<OfficeFile>> map = new HashMap<>();

    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected DataService dataService;
    @Inject
    protected OrgStructureService orgStructureService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Security security;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected Metadata metadata;
    @Inject
    protected NomenclatureYearTools nomenclatureYearTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        filter = (BoxLayout) getComponent("filter");
        nomenclaturesDs = (CollectionDatasource) getDsContext().get("nomenclaturesDs");
        nomenclaturesTable = (TreeTable) getComponent("nomenclaturesTable");
        yearLookup = (LookupField) getComponent("year");
        organizationLookup = (LookupField) getComponent("organization");
        importCSV = (Button) getComponent("importCSV");
        subNomenclature = (OfficeFileNomenclature) params.get("subNomenclature");
        createAction = new CreateAction(nomenclaturesTable) {
            @Override
            public Map<String, Object> getInitialValues() {
                // The selected row becomes the parent only while the datasource is VALID. Year,
                // organization and department are copied from the filter even when null, so a new
                // nomenclature starts with the filter's scope.
                Map<String, Object> params = new HashMap<>();
                if (nomenclaturesDs.getState() == Datasource.State.VALID) {
                    Entity parentNomenclature = nomenclaturesDs.getItem();
                    params.put("parentNomenclature", parentNomenclature);
                }
                params.put("year", yearLookup.getValue());
                ThesisScreenParameters.ORGANIZATION.set(params, organizationLookup.getValue());
                ThesisScreenParameters.DEPARTMENT.set(params, departmentLookup.getValue());

                return params;
            }

            @Override
            protected void afterCommit(Entity entity) {
                // Reloads and expands the tree so the new row shows under its parent without
                // manual expanding.
                nomenclaturesDs.refresh();
                nomenclaturesTable.expandAll();
            }
        };
        nomenclaturesTable.addAction(createAction);
        nomenclaturesTable.addAction(new EditAction(nomenclaturesTable));
        nomenclaturesTable.addAction(new RemoveAction(nomenclaturesTable) {

            @Override
            public boolean isEnabled() {
                // Recomputed on each call, with one query per selected nomenclature, so remove is
                // enabled only when no office file references any of them.
                return super.isEnabled() && notExistOfficeFiles(nomenclaturesTable.getSelected());
            }
        });
        // Keeps the remove state in step with the selection, since the table does not re-ask
        // isEnabled on its own.
        nomenclaturesDs.addItemChangeListener(e ->
                nomenclaturesTable.getAction("remove").setEnabled(notExistOfficeFiles(nomenclaturesTable.getSelected())));
        nomenclaturesTable.addAction(new AbstractAction("showOfficeFiles") {
            @Override
            public void actionPerform(Component component) {
                if (nomenclaturesDs.getState() != Datasource.State.VALID) {
                    return;
                }
                OfficeFileNomenclature nomenclature = (OfficeFileNomenclature) nomenclaturesDs.getItem();
                if (nomenclature != null) {
                    // Opens the office file browser in the current tab, filtered by the
                    // nomenclature. When it closes, remove is re-evaluated because files may have
                    // been added or detached there.
                    Window window = openWindow("df$OfficeFile.browse", WindowManager.OpenType.THIS_TAB,
                            Collections.singletonMap("nomenclature", nomenclature));
                    window.addListener(actionId -> {
                        nomenclaturesTable.getAction("remove").setEnabled(notExistOfficeFiles(nomenclaturesTable.getSelected()));
                    });
                } else {
                    showNotification(getMessage("selectNomenclature"), Frame.NotificationType.HUMANIZED);
                }
            }

            @Override
            public String getCaption() {
                return getMessage("showOfficeFiles");
            }
        });

        // Normal mode. The year and organization come from the request when
        // "transferOpenNomenclature" is true, otherwise from the current year and the user's
        // organization. The config's default organization is the fallback, and the list is loaded
        // filtered only when an organization was found.
        if (subNomenclature == null) {
            nomenclatureYearTools.initYearLookupField(yearLookup);
            Integer year = getRefreshYear(params);
            yearLookup.setValue(year);
            CollectionDatasource organizationsDs = (CollectionDatasource) getDsContext().get("organizationsDs");
            organizationsDs.refresh();
            User currentOrSubstUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
            Organization currentUserOrganization = getRefreshOrganization(params, currentOrSubstUser);
            if (currentUserOrganization != null) {
                organizationLookup.setValue(currentUserOrganization);
                // The department comes from the user only when an organization was found, even if
                // that organization came from the request parameters.
                Department currentUserDepartment = orgStructureService.getDepartmentByUser(currentOrSubstUser);
                if (currentUserDepartment != null) {
                    departmentLookup.setValue(currentUserDepartment);
                }
                refreshDs();
            } else {
                Organization defaultOrganization = getDefaultOrganization();
                if (defaultOrganization != null) {
                    organizationLookup.setValue(defaultOrganization);
                    refreshDs();
                }
            }
            // Without an organization, refreshDs would only show "fillFilter", so the datasource
            // is loaded with no filter parameters instead.
            if (organizationLookup.getValue() == null) {
                nomenclaturesDs.refresh();
            }

            // A null year disables create. A year enables it only when an organization is also
            // set, and otherwise leaves it unchanged. The list is not reloaded here; the user
            // applies the filter.
            yearLookup.addValueChangeListener(e -> {
                if (createAction != null) {
                    if (e.getValue() == null) {
                        createAction.setEnabled(false);
                    } else if (organizationLookup.getValue() != null) {
                        createAction.setEnabled(true);
                    }
                }
            });

            organizationLookup.addValueChangeListener(e -> {
                // Cleared on every organization change so a department picked under the previous
                // organization is not kept.
                departmentLookup.setValue(null);
                if (createAction != null) {
                    if (e.getValue() == null) {
                        createAction.setEnabled(false);
                    } else if (yearLookup.getValue() != null) {
                        createAction.setEnabled(true);
                    }
                }
            });
        } else {
            // Sub mode. The list is loaded for the given nomenclature's year, organization and
            // department, with "exclOfn" leaving it out. The filter is hidden, and yearLookup is
            // never set, so applySettings later disables create.
            Map<String, Object> subParams = new HashMap<>();
            subParams.put("exclOfn", subNomenclature);
            subParams.put("year", subNomenclature.getYear());
            ThesisScreenParameters.ORGANIZATION.set(subParams, subNomenclature.getOrganization());
            ThesisScreenParameters.DEPARTMENT.set(subParams, subNomenclature.getDepartment());
            nomenclaturesDs.refresh(subParams);
            filter.setVisible(false);
        }

        // The button and a screen-level action bound to the configured filter-apply shortcut both
        // end in refreshDs.
        Button applyButton = (Button) getComponent("apply");
        applyButton.setAction(new RefreshAction("apply"));
        addAction(new AbstractAction("apply", configuration.getConfig(ClientConfig.class).getFilterApplyShortcut()) {
            @Override
            public void actionPerform(Component component) {
                refreshDs();
            }
        });

        setLookupValidator(() -> {
            // Rejects an empty selection, and in sub mode also the nomenclature being worked on.
            // With no subNomenclature, equals(null) is false and any selection passes.
            if (nomenclaturesTable.getSelected().size() == 0) {
                showNotification(getMessage("selectNomenclature"), Frame.NotificationType.HUMANIZED);
                return false;
            }

            if (nomenclaturesTable.getSingleSelected().equals(subNomenclature)) {
                showNotification(getMessage("selectNomenclatureDifferentFromCurrent"),Frame.NotificationType.WARNING);
                return false;
            }
            return true;
        });

        initImportCsvButton();
    }

    /**
     * In transfer mode the year is taken from params as given, possibly null, which makes
     * refreshDs show "fillFilter".
     */
    protected Integer getRefreshYear(Map<String, Object> params) {
        if (params != null && BooleanUtils.isTrue((Boolean) params.get("transferOpenNomenclature"))) {
            return (Integer) params.get("year");
        } else {
            return nomenclatureYearTools.getCurrentYear();
        }
    }

    /**
     * Mirrors getRefreshYear: the request's organization in transfer mode, otherwise the
     * organization of the current or substituted user.
     */
    protected Organization getRefreshOrganization(Map<String, Object> params, User currentOrSubstUser) {
        if (params != null && BooleanUtils.isTrue((Boolean) params.get("transferOpenNomenclature"))) {
            return (Organization) ThesisScreenParameters.ORGANIZATION.get(params);
        } else {
            return orgStructureService.getOrganizationByUser(currentOrSubstUser);
        }
    }

    /**
     * An empty selection returns false, so remove is off with nothing selected. Otherwise it stops
     * at the first nomenclature that has files: selecting A with none and B with two returns
     * false. One LoadContext is reused, with its query reset per nomenclature.
     */
    protected boolean notExistOfficeFiles(Set selected) {
        LoadContext<OfficeFile> ctx = new LoadContext(OfficeFile.class);
        List<OfficeFile> list;
        if (selected.isEmpty()) return false;
        for (Object o : selected) {
            OfficeFileNomenclature nomenclature = (OfficeFileNomenclature) o;
            list = getOfficeFilesByNomenclature(nomenclature, ctx);
            if (CollectionUtils.isNotEmpty(list)) {
                return false;
            }
        }
        return true;
    }

    protected List<OfficeFile> getOfficeFilesByNomenclature(OfficeFileNomenclature nomenclature, LoadContext<OfficeFile> ctx) {
        // Matches files that list the nomenclature in their nomenclatures collection or have it as
        // their main nomenclature. The left join keeps files with no collection entries, so the
        // main-nomenclature match still applies to them.
        ctx.setQueryString("select o from df$OfficeFile o left join o.nomenclatures ofn " +
                "where ofn.nomenclature.id = :nomenclatureId or o.nomenclature.id = :nomenclatureId")
                .setParameter("nomenclatureId", nomenclature.getId());
        return getDsContext().getDataSupplier().loadList(ctx);
    }

    protected void refreshDs() {

        Integer year = yearLookup.getValue();
        Organization organization = organizationLookup.getValue();

        // Year and organization are both required. The department is passed even when null. If
        // either required value is missing, a notification is shown and the current rows stay.
        if (year != null && organization != null) {
            Map<String, Object> params = new HashMap<>();
            params.put(YEAR_PARAM, year);
            ThesisScreenParameters.ORGANIZATION.set(params, organization);
            ThesisScreenParameters.DEPARTMENT.set(params, departmentLookup.getValue());
            nomenclaturesDs.refresh(params);
            nomenclaturesTable.expandAll();

        } else {
            showNotification(getMessage("fillFilter"), Frame.NotificationType.HUMANIZED);
        }
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);

        // Value listeners react only to later changes, so after saved settings are restored,
        // create is disabled here when either year or organization is empty.
        if (yearLookup.getValue() == null | organizationLookup.getValue() == null) {
            if (createAction != null)
                createAction.setEnabled(false);
        }
    }

    protected void initImportCsvButton() {
        // The screen may lack the button, so none of the import setup runs without it.
        if (importCSV != null) {
            importCSV.setAction(new AbstractAction("importCSV") {
                @Override
                public void actionPerform(Component component) {
                    // Import needs the same year and organization the filter needs, and it passes
                    // the department along. Closing the dialog refreshes the table so imported
                    // rows appear.
                    if (yearLookup.getValue() == null) {
                        showNotification(getMessage("importFromCSV.yearNotAvailable"), Frame.NotificationType.WARNING);
                        return;
                    }
                    if (organizationLookup.getValue() == null) {
                        showNotification(getMessage("importFromCSV.organizationNotAvailable"), Frame.NotificationType.WARNING);
                        return;
                    }
                    Map<String, Object> importParams = new HashMap<>();
                    importParams.put("year", yearLookup.getValue());
                    ThesisScreenParameters.ORGANIZATION.set(importParams, organizationLookup.getValue());
                    ThesisScreenParameters.DEPARTMENT.set(importParams, departmentLookup.getValue());

                    Map<String, Object> param = new HashMap<>();
                    param.put("captionName", frame.getCaption());
                    param.put("type", ImporterService.ImportEntitiesTypes.OFFICE_FILE_NOMENCLATURES);
                    param.put("importParams", importParams);
                    ImportCSVDialog dialog = (ImportCSVDialog) openWindow("df$importCSV", WindowManager.OpenType.DIALOG, param);
                    dialog.addListener(actionId -> {
                        nomenclaturesTable.refresh();
                    });
                }

                @Override
                public String getCaption() {
                    // An empty caption keeps the action from putting its own text on the button.
                    return "";
                }
            });

            toggleImportCsvButtonVisibility();
        }
    }

    protected void toggleImportCsvButtonVisibility() {
        // Shown only to administrators who also hold CREATE permission on OfficeFileNomenclature.
        // The check runs once, at init.
        boolean permittedCreateReplacedUser = security.isEntityOpPermitted(
                metadata.getSession().getClass(OfficeFileNomenclature.class),
                EntityOp.CREATE);

        importCSV.setVisible(userSessionTools.isCurrentUserAdministrator() && permittedCreateReplacedUser);
    }

    protected Organization getDefaultOrganization() {
        // Read from the cached client config and used only when the user has no organization.
        return configuration.getConfigCached(DefaultEntityConfig.class).getOrganizationDefault();
    }

    /**
     * Bound to the "apply" button. It reloads through refreshDs, with a caption from the screen's
     * messages.
     */
    class RefreshAction extends AbstractAction {
        protected RefreshAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            refreshDs();
        }

        @Override
        public String getCaption() {
            return getMessage("actions.Apply");
        }
    }
}
