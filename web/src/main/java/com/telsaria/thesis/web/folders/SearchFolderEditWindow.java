/*
 * Edit dialog for search folders that adds a role picker for global folders. When the global
 * checkbox exists and the user holds the specific permission, a token list is placed right under
 * the checkbox. The list is bound to a local roles datasource, filled from the folder's stored
 * roles, and hidden or cleared as the checkbox changes. On commit the chosen roles are copied into
 * the folder before the base commit runs.
 */
package com.telsaria.thesis.web.folders;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.presentations.Presentations;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.app.folders.FolderEditWindow;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TsSearchFolder;
import com.telsaria.thesis.gui.PresentationsAdapter;
import com.vaadin.data.HasValue;
import com.vaadin.ui.Component;
import com.vaadin.ui.Layout;

import javax.annotation.Nullable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

public class SearchFolderEditWindow extends FolderEditWindow {

    protected TokenList rolesTokenList;

    /**
     * Holds the roles chosen in the token list; it is created only by initRolesField.
     */
    protected CollectionDatasource<TsRole, UUID> rolesDs;

    public SearchFolderEditWindow(boolean adding, Folder folder, @Nullable Presentations presentations,
                                  @Nullable Runnable commitHandler) {
        // getPresentations is static because it runs in the super constructor's argument list,
        // before the instance exists; an explicit presentations argument takes precedence.
        super(adding, folder, presentations != null ? presentations : getPresentations((SearchFolder) folder),
                commitHandler);
        if (globalCb != null
                && userSessionSource.getUserSession().isSpecificPermitted("cuba.gui.searchFolder.global")) {
            initRolesField();
        }
        // For folders whose name starts with SearchFolder, each direct child of layout that is not
        // itself a layout is disabled; the loop does not visit the contents of nested layouts.
        if (folder.getName().startsWith("SearchFolder")) {
            for (Component c : layout) {
                if (!(c instanceof Layout)) {
                    c.setEnabled(false);
                }
            }
        }
        //Кнопки редактирования папки
        okBtn.setIcon(null);
        okBtn.setStyleName("c-primary-action");
        cancelBtn.setIcon(null);
    }

    protected static Presentations getPresentations(SearchFolder folder) {
        if (folder.getName().startsWith("SearchFolder")) { //Системная папка результатов поиска
            return null;
        }
        // Other folders get an adapter keyed by the filter component id, or null when that id is
        // missing.
        return folder.getFilterComponentId() != null ? new PresentationsAdapter(folder.getFilterComponentId()) : null;
    }

    @Override
    protected void commit() {
        //Save roles field state
        if (globalCb != null) {
            // Roles are written only when the checkbox exists. A checked box stores a copy of the
            // datasource items, so the folder keeps its own list, and an unchecked box stores
            // null.
            TsSearchFolder searchFolder = (TsSearchFolder) folder;
            if (BooleanUtils.isTrue(globalCb.getValue())) {
                searchFolder.setRoles(new ArrayList<>(rolesDs.getItems()));
            } else {
                searchFolder.setRoles(null);
            }
        }
        super.commit();
    }

    protected void initRolesField() {
        ThemeConstants theme = App.getInstance().getThemeConstants();
        // The datasource is built first because the token list binds to it, and it is filled only
        // after binding.
        rolesDs = createRolesDs();
        rolesTokenList = (TokenList) AppBeans.get(ComponentsFactory.class).createComponent("tokenList");

        rolesTokenList.setOptionsDatasource(createRolesOptionsDs());
        rolesTokenList.setCaption(messages.getMessage(getClass(), "availableRoles"));
        rolesTokenList.setDatasource(rolesDs);
        rolesTokenList.setWidth(theme.get("cuba.web.FolderEditWindow.field.width"));
        rolesTokenList.setHeight("110px");

        initRolesDs((TsSearchFolder) folder);

        if (globalCb != null) {
            setVisibleRolesList(globalCb.getValue());
        }
        Component vRolesTokenList = WebComponentsHelper.unwrap(rolesTokenList);

        // The unwrapped Vaadin component is inserted directly after the global checkbox.
        layout.addComponent(vRolesTokenList, layout.getComponentIndex(globalCb) + 1);
        // The cast to an intersection with Serializable makes the lambda serializable along with
        // the Vaadin component.
        globalCb.addValueChangeListener((HasValue.ValueChangeListener & Serializable) valueChangeEvent -> onGlobalChanged((Boolean) valueChangeEvent.getValue()));
    }

    protected void onGlobalChanged(Boolean global) {
        setVisibleRolesList(global);
        //If folder isn't global then clear selected roles
        if (BooleanUtils.isNotTrue(global)) {
            // Clearing means that checking the box again starts from an empty selection.
            rolesDs.clear();
        }
    }

    protected void setVisibleRolesList(Boolean global) {
        rolesTokenList.setVisible(BooleanUtils.isTrue(global));
    }

    protected CollectionDatasource createRolesOptionsDs() {
        // The options hold every ts$Role in the _minimal view and are loaded at once by refresh.
        CollectionDatasource rolesOptionsDs = new DsBuilder()
                .setMetaClass(AppBeans.get(Metadata.class).getSession().getClass("ts$Role"))
                .setViewName("_minimal")
                .buildCollectionDatasource();
        rolesOptionsDs.refresh();
        return rolesOptionsDs;
    }

    protected CollectionDatasource<TsRole, UUID> createRolesDs() {
        // With RefreshMode NEVER and commit disabled, this datasource is only a local list filled
        // by initRolesDs and the token list; nothing is loaded or saved through it.
        return new DsBuilder()
                .setMetaClass(AppBeans.get(Metadata.class).getSession().getClass("ts$Role"))
                .setRefreshMode(CollectionDatasource.RefreshMode.NEVER)
                .setAllowCommit(false)
                .buildCollectionDatasource();
    }

    protected void initRolesDs(TsSearchFolder folder) {
        List<TsRole> rolesList = loadSearchFolderRoles(folder);
        if (CollectionUtils.isNotEmpty(rolesList)) {
            for (TsRole role : rolesList) {
                rolesDs.addItem(role);
            }
        }
    }

    protected List<TsRole> loadSearchFolderRoles(TsSearchFolder folder) {
        // A folder that is not yet saved has no stored roles, so no query is made.
        if (PersistenceHelper.isNew(folder)) {
            return Lists.newArrayList();
        }
        LoadContext<TsSearchFolder> lc = new LoadContext(TsSearchFolder.class);
        // The folder is reloaded by id with the folder-roles view to read its roles; if no row is
        // found, an empty list is returned.
        lc.setQueryString("select f from ts$SearchFolder f where f.id = :folderId")
                .setParameter("folderId", folder.getId());
        lc.setView("folder-roles");
        TsSearchFolder folderWithRoles = AppBeans.get(DataService.class).load(lc);

        return folderWithRoles != null ? folderWithRoles.getRoles() : Lists.<TsRole>newArrayList();
    }
}
