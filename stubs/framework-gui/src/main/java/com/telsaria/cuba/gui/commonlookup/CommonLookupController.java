/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.commonlookup;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

import java.util.Map;

import javax.inject.Inject;

/**
 * The generic lookup screen of an entity (its meta-class is the "class" parameter): a filter over
 * a table of the entity's instances, loaded with the entity's minimal view.
 */
public class CommonLookupController extends AbstractLookup {

    @Inject
    protected MessageTools messageTools;
    @Inject
    protected ViewRepository viewRepository;
    @Inject
    protected ComponentsFactory componentsFactory;

    @WindowParam(name = "class", required = true)
    protected MetaClass metaClass;

    protected View view;
    protected CollectionDatasource entitiesDs;
    protected Filter filter;
    protected Table entitiesTable;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        initView();
        initDatasource();
        initTable();
        initFilter();
        setLookupComponent(entitiesTable);
    }

    protected void initView() {
        view = viewRepository.getView(metaClass, View.MINIMAL);
    }

    protected void initDatasource() {
        entitiesDs = new DsBuilder(getDsContext())
                .setId("entitiesDs")
                .setMetaClass(metaClass)
                .setView(view)
                .buildCollectionDatasource();
        entitiesDs.setQuery("select e from " + metaClass.getName() + " e");
    }

    protected void initTable() {
        entitiesTable = componentsFactory.createComponent(Table.class);
        entitiesTable.setId("entitiesTable");
        entitiesTable.setWidth("100%");
        entitiesTable.setHeight("100%");
        entitiesTable.setDatasource(entitiesDs);
    }

    /** The filter over the entities; it loads the table when applied. */
    protected void initFilter() {
        filter = componentsFactory.createComponent(Filter.class);
        filter.setId("filter");
        filter.setDatasource(entitiesDs);
        add(filter);
        add(entitiesTable);
        expand(entitiesTable);
    }
}
