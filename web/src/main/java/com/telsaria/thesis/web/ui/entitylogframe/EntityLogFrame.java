package com.telsaria.thesis.web.ui.entitylogframe;

import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.thesis.core.app.formatters.EntityLogAttrFormatter;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

/**
 * Frame coming with two tables.
 * Top table contains history of changes for some entity, bottom table contains corresponding changes for selected
 * entity log item.
 *
 * RU:<br>
 * Фрейм состоит из двух таблиц,
 * Верх таблицы является контейнером истории изменений для конретной сущности,
 * нижняя таблица содержит изменения для выбранной сущности.<br>
 */
public class EntityLogFrame extends AbstractFrame {

    @Inject
    protected Table entityLogAttrsTable;

    @Inject
    protected Table entityLogTable;

    @Inject
    protected EntityLogDataSource entityLogDs;

    @Inject
    protected EntityLogAttrDataSource entityLogAttrsDs;

    @Inject
    protected EntityLogAttrFormatter entityLogAttrFormatter;

    @Inject
    protected ComponentsFactory componentsFactory;

    protected boolean isInitialized = false;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The master entity must be set before init() refreshes the datasource, or loadData
        // throws.
        entityLogDs.setEntity(WindowParams.ITEM.getEntity(params));

        addlocValueColumn();

        // Refreshes the log and registers the item listener; calling it again adds a second
        // listener.
        init();

        isInitialized = true;
    }

    protected void addlocValueColumn() {
        // The formatted value is built per row as a label rather than bound to an entity property.
        entityLogAttrsTable.addGeneratedColumn("locValue", entity -> {
            EntityLogAttr attr = (EntityLogAttr) entity;

            Label label = componentsFactory.createComponent(Label.class);
            label.setValue(entityLogAttrFormatter.format(attr));

            return label;
        });
    }

    public ScreenFragment init() {
        entityLogDs.refresh();
        // Every selection change reloads the log and the attribute table for the newly selected
        // item.
        entityLogDs.addItemChangeListener(e -> refresh());
        return this;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void refresh() {
        entityLogDs.refresh();
        // The attribute datasource reads the selected log item from this parameter, so the log
        // must be refreshed first.
        this.entityLogAttrsDs.refresh(Collections.<String, Object>singletonMap("logDs", entityLogDs));
        // Attributes are re-sorted by displayName ascending after each reload.
        entityLogAttrsTable.sortBy(entityLogAttrsDs.getMetaClass().getPropertyPath("displayName"), true);
    }

}
