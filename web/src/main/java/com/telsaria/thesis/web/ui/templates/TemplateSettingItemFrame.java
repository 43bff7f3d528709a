/*
 * Lets the user pick a default template for each template setting item shown in a grouped table,
 * and stores each pick as a UUID under that item's setting id. init fetches the datasource and
 * table, then adds a generated column whose cells are lookup fields, each loading its options from
 * the query its item's configuration strategy gives. Picks are only queued in toCommit, and
 * nothing is stored until apply is called.
 */
package com.telsaria.thesis.web.ui.templates;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.data.options.ContainerOptions;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.model.CollectionContainer;
import com.telsaria.cuba.gui.model.CollectionLoader;
import com.telsaria.cuba.gui.model.DataComponents;
import com.telsaria.thesis.core.app.DefaultTemplateConfigurationStrategy;
import com.telsaria.thesis.core.entity.TemplateSettingItem;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class TemplateSettingItemFrame extends AbstractFrame {

    protected CollectionDatasource<TemplateSettingItem, UUID> tsiDs;
    protected GroupTable tsiTable;
    /**
     * Pending picks keyed by setting id; a later pick for the same id replaces the earlier one,
     * and a null value records a cleared field.
     */
    protected Map<String, UUID> toCommit = new HashMap<>();

    @Inject
    protected Metadata metadata;
    @Inject
    protected TemplateSettingHelper templateHelper;
    @Inject
    protected UiComponents uiComponents;
    @Inject
    protected DataComponents dataComponents;

    public void apply() {
        for (Map.Entry<String, UUID> entry : toCommit.entrySet()) {
            // Writes every queued entry, nulls included; the map is not emptied, so calling apply
            // again writes the same values again.
            templateHelper.setSettingUuid(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        tsiDs = (CollectionDatasource) getDsContext().get("tsiDs");
        // Both lookups must come before initTemplateColumn, which adds its column to tsiTable.
        tsiTable = (GroupTable) getComponent("tsiTable");
        initTemplateColumn();
    }

    protected void initTemplateColumn() {
        tsiTable.addGeneratedColumn("template.description", new Table.ColumnGenerator<TemplateSettingItem>() {
            private Map<Entity, Component> components = new HashMap<>();
            @Override
            public Component generateCell(TemplateSettingItem item) {
                // Cells are cached per item, so regenerating a row reuses its field instead of
                // rerunning the options query.
                if (components.containsKey(item))
                    return components.get(item);
                LookupField lookupField = createTemplateLookupField(item);
                components.put(item, lookupField);
                return lookupField;
            }
        });
    }

    protected LookupField createTemplateLookupField(final TemplateSettingItem item) {
        LookupField<Card> lookupField = uiComponents.create("lookupField");
        CollectionLoader<Card> loader = createEntityOptionsLoader(item);
        MetaClass templateMetaClass = metadata.getSession().getClassNN(item.getTemplateEntityName());
        CollectionContainer<Card> container = dataComponents.createCollectionContainer(templateMetaClass.getJavaClass());
        loader.setContainer(container);
        // The doc kind is bound for queries that filter on the custom$docKind parameter.
        loader.setParameter("custom$docKind", item.getDocKind());
        loader.load();
        lookupField.setOptions(new ContainerOptions(container));
        // A caption provider reading templateName is set only when the entity class defines that
        // property.
        if (templateMetaClass.getProperty("templateName") != null) {
            lookupField.setOptionCaptionProvider(card -> (String) card.getValueEx("templateName"));
        }
        // The listener is added after the initial value is set, so showing the current template
        // queues nothing.
        lookupField.setValue(item.getTemplate());
        lookupField.setWidth("200px");
        lookupField.addValueChangeListener(e -> {
            Card template = e.getValue();
            item.setTemplate(template);
            // The strategy cannot be null here, since createEntityOptionsLoader already threw in
            // that case.
            toCommit.put(item.getDefaultTemplateConfigurationStrategy().getTemplateUserSettingId(),
                    template != null ? template.getId() : null);
        });
        return lookupField;
    }

    protected CollectionLoader<Card> createEntityOptionsLoader(TemplateSettingItem item) {
        CollectionLoader<Card> dataLoader = dataComponents.createCollectionLoader();
        dataLoader.setView("_local");
        DefaultTemplateConfigurationStrategy strategy = item.getDefaultTemplateConfigurationStrategy();
        if (strategy == null) {
            // The options query comes from the strategy, so without one no loader can be built.
            throw new IllegalStateException("Template setting item has no configuration strategy");
        }
        dataLoader.setQuery(strategy.getTemplatesQuery());
        return dataLoader;
    }
}
