/*
 * Changes how the input dialog builds entity parameter fields. When the lookup-overriding tools
 * ask for it for the entity's meta class, a search picker bound to a newly built collection
 * datasource replaces the base field. Otherwise the base dialog's field is used.
 */
package com.telsaria.thesis.web.app.inputdialog;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.app.core.inputdialog.InputDialog;
import com.telsaria.cuba.gui.app.core.inputdialog.InputParameter;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.gui.components.lookup.SearchPickerFieldAdapter;

@UiController("inputDialog")
public class ThesisInputDialog extends InputDialog {

    @Override
    protected Field createEntityField(InputParameter parameter) {
        MetaClass metaClass = metadata.getClassNN(parameter.getEntityClass());

        LookupFieldOverridingTools lookupFieldOverridingTools = AppBeans.get("ts_lookupFieldOverridingTools");
        if (lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(metaClass)) {
            // A new datasource is built for each field and marked initialized before any query is
            // assigned to it.
            CollectionDatasource ds = new DsBuilder().setMetaClass(metaClass).buildCollectionDatasource();
            ((DatasourceImplementation) ds).initialized();

            lookupFieldOverridingTools.assignDefaultQueryToDataSource(ds);
            // The query is read between the two calls on purpose. The picker keeps the query as it
            // was before the search-string condition was added, so it holds both the plain and the
            // search versions.
            String initialDataSourceQuery = ds.getQuery();
            lookupFieldOverridingTools.addSearchStringWhereClause(ds);

            SearchPickerFieldAdapter<Entity> searchPickerField = (SearchPickerFieldAdapter) uiComponents
                    .create("searchPickerAdapter");
            searchPickerField.setWidthFull();
            searchPickerField.setOptionsDatasource(ds);
            searchPickerField.setInitialDataSourceQuery(initialDataSourceQuery);
            searchPickerField.addClearAction();
            searchPickerField.addLookupAction();

            return searchPickerField;
        } else {
            return super.createEntityField(parameter);
        }
    }
}
