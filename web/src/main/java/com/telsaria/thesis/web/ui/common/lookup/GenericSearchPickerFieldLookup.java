/*
 * Lookup screen listing entities of one meta class, optionally loaded by a query passed in as a
 * window parameter. With a query, it builds its own collection datasource, after first registering
 * in this screen's context each datasource the query's parameters refer to, taken from the field
 * options datasource's context. The filter is then limited to advanced mode, capped at the
 * configured fetch size and applied. A table settings button is attached when the table can hold
 * one.
 */
package com.telsaria.thesis.web.ui.common.lookup;

import com.telsaria.cuba.core.app.PersistenceManagerService;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.filter.ParameterInfo;
import com.telsaria.cuba.core.global.filter.ParametersHelper;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.commonlookup.CommonLookupController;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.impl.DsContextImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.gui.components.ThesisFilter;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class GenericSearchPickerFieldLookup extends CommonLookupController {

    public static final String GENERIC_LOOKUP = "generic-lookup";

    @WindowParam
    protected CollectionDatasource fieldOptionsDataSource;

    @WindowParam
    protected String query;

    @Inject
    protected PersistenceManagerService persistenceManagerService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        setCaption(messages.formatMainMessage("GenericSearchFieldLookup.screenCaption", messageTools.getEntityCaption(metaClass)));
    }

    @Override
    protected void initDatasource() {
        // Falls back to the parent's datasource when the meta class is missing or the query is
        // null, empty or only whitespace.
        if (metaClass != null && StringUtils.isNotBlank(query)) {
            String initialQuery = query;
            // Register all datasources further used in query parameters
            registerDatasourcesFromQuery(initialQuery);
            entitiesDs = new DsBuilder(getDsContext())
                    .setId("entitiesDs")
                    .setMetaClass(metaClass)
                    .setView(view)
                    .buildCollectionDatasource();
            // The query is set only after the datasources it refers to were registered above, so
            // its datasource parameters resolve in this screen's context.
            entitiesDs.setQuery(query);
        } else {
            super.initDatasource();
        }
    }

    protected void registerDatasourcesFromQuery(String initialQuery) {
        Set<ParameterInfo> infos = ParametersHelper.parseQuery(initialQuery);
        for (ParameterInfo info : infos) {
            if (ParameterInfo.Type.DATASOURCE.equals(info.getType())) {
                // Only the first path segment names the datasource, e.g. path "ds$owner.name"
                // gives "ds$owner".
                String datasourceName = info.getPath().contains(".") ? info.getPath().split("\\.")[0] : info.getPath();
                // The text after the first "$" is looked up, so "ds$owner" gives "owner"; with no
                // "$", indexOf returns -1 and the whole name is used.
                Datasource datasource = fieldOptionsDataSource.getDsContext().get(datasourceName.substring(datasourceName.indexOf("$") + 1));
                ((DsContextImplementation) getDsContext()).register(datasource);
            }
        }
    }

    @Override
    protected void initFilter() {
        super.initFilter();
        ((ThesisFilter) filter).setSimpleModeAvailable(false);
        ((ThesisFilter)filter).setSimpleSearchFilterAvailable(false);

        // The row limit comes from the persistence manager's per-entity fetch setting, looked up
        // by the datasource's meta class name.
        filter.setMaxResults(persistenceManagerService.getFetchUI(entitiesDs.getMetaClass().getName()));
        filter.apply(false);
        // Tables that cannot hold a settings button just skip it; the filter limit above still
        // applies.
        if (entitiesTable instanceof TableSettingsContainer) {
            ComponentsFactory componentsFactory = AppConfig.getFactory();
            TableSettingsPopupButton tableSettings = componentsFactory.createComponent(TableSettingsPopupButton.class);
            tableSettings.setFilter(filter);
            ((TableSettingsContainer) entitiesTable).setTableSettingsPopupButton(tableSettings);
            // Added after the button is bound to the filter, since the max-results actions act on
            // that filter.
            tableSettings.addFilterMaxResultsActions();
        }
    }

    protected void initView() {
        // Prefers a view named generic-lookup when the meta class declares one, otherwise the
        // minimal view.
        String viewName = viewRepository.getViewNames(metaClass).contains(GENERIC_LOOKUP) ? GENERIC_LOOKUP : View.MINIMAL;
        View genericView = viewRepository.getView(metaClass, viewName);
        view = new View(genericView, null, false);
    }
}
