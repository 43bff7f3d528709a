/*
 * Builds a lookup screen at run time from a LookupConfig passed in the screen params. init reads
 * the config, makes a datasource for the config's entity, picks a table or a tree, makes it the
 * lookup component and loads the data. After that the screen works as any AbstractLookup. The
 * config must be in the params under LOOKUP_CONFIG_PARAM before init.
 */
package com.telsaria.thesis.gui.app.core.lookup;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Tree;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The generic lookup screen ("sys$SimpleLookup"): it lists the instances of the entity its lookup
 * config names (all of them, or those the config's query gives) in a table or tree with the config's
 * columns, and hands the picked ones to the lookup handler.
 */
public class SimpleLookup extends AbstractLookup {

    /**
     * Key under which the caller puts the LookupConfig in the params given to init.
     */
    public static final String LOOKUP_CONFIG_PARAM = "lookupConfig";

    /** How the instances are shown. */
    public enum ComponentType {
        /**
         * TREE gets a hierarchical datasource and ignores the columns; TABLE gets a plain
         * collection datasource and one column per configured path.
         */
        TABLE, TREE
    }

    /** What the lookup shows; callers set it or override the getters. */
    public static class LookupConfig {
        /**
         * Name of the meta class; init looks it up with getClassNN, so an unknown name fails.
         */
        protected String entity;
        protected ComponentType componentType = ComponentType.TABLE;
        protected String lookupTitle;
        /**
         * Null or blank means every instance of the entity is selected.
         */
        protected String query;
        /**
         * Empty by default, so a table with no configured columns gets no columns added here.
         */
        protected List<String> columns = Collections.emptyList();
        /**
         * A Boolean that may be null; init treats null as false.
         */
        protected Boolean multiSelect = false;

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public ComponentType getComponentType() {
            return componentType;
        }

        public void setComponentType(ComponentType componentType) {
            this.componentType = componentType;
        }

        public String getLookupTitle() {
            return lookupTitle;
        }

        public void setLookupTitle(String lookupTitle) {
            this.lookupTitle = lookupTitle;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public List<String> getColumns() {
            return columns;
        }

        public void setColumns(List<String> columns) {
            this.columns = columns;
        }

        public Boolean isMultiSelect() {
            return multiSelect;
        }

        public void setMultiSelect(Boolean multiSelect) {
            this.multiSelect = multiSelect;
        }
    }

    /**
     * Null until init has run.
     */
    protected LookupConfig lookupConfig;
    protected CollectionDatasource datasource;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        lookupConfig = (LookupConfig) params.get(LOOKUP_CONFIG_PARAM);
        // A missing config stops the screen at once; nothing below can work without it.
        if (lookupConfig == null) {
            throw new IllegalArgumentException("No lookup config is given");
        }
        // The caption changes only when the title is not blank.
        if (StringUtils.isNotBlank(lookupConfig.getLookupTitle())) {
            setCaption(lookupConfig.getLookupTitle());
        }

        Metadata metadata = AppBeans.get(Metadata.NAME);
        MetaClass metaClass = metadata.getClassNN(lookupConfig.getEntity());
        DsBuilder dsBuilder = new DsBuilder(getDsContext())
                .setId("lookupDs")
                .setMetaClass(metaClass);
        // The datasource kind is chosen before the component, because the tree branch below needs
        // a hierarchical datasource.
        datasource = lookupConfig.getComponentType() == ComponentType.TREE
                ? dsBuilder.buildHierarchicalDatasource()
                : dsBuilder.buildCollectionDatasource();
        String query = lookupConfig.getQuery();
        // With no query, the entity df$SimpleDoc gives "select e from df$SimpleDoc e".
        datasource.setQuery(StringUtils.isNotBlank(query) ? query
                : "select e from " + metaClass.getName() + " e");

        ComponentsFactory factory = AppBeans.get(ComponentsFactory.NAME);
        ListComponent component;
        if (lookupConfig.getComponentType() == ComponentType.TREE) {
            Tree tree = factory.createComponent(Tree.NAME);
            // This cast holds because the TREE case above built a hierarchical datasource.
            tree.setDatasource((HierarchicalDatasource) datasource);
            component = tree;
        } else {
            Table table = factory.createComponent(Table.NAME);
            for (String column : lookupConfig.getColumns()) {
                // Each configured string is taken as a property path of the entity, so nested
                // paths follow references.
                table.addColumn(new Table.Column(metaClass.getPropertyPath(column)));
            }
            table.setDatasource(datasource);
            component = table;
        }
        component.setId("lookupComponent");
        // BooleanUtils.isTrue maps a null flag to false.
        component.setMultiSelect(BooleanUtils.isTrue(lookupConfig.isMultiSelect()));
        component.setWidth("100%");
        component.setHeight("100%");
        add(component);
        // Registered as the lookup component, so the selection handed to the lookup handler comes
        // from this component.
        setLookupComponent(component);
        // Loaded last, after the component is bound to the datasource, so the component shows the
        // query results.
        datasource.refresh();
    }

    /**
     * Null if called before init.
     */
    public LookupConfig getLookupConfig() {
        return lookupConfig;
    }
}
