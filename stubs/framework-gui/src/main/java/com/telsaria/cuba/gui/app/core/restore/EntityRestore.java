/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.restore;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.EntityRestoreService;
import com.telsaria.cuba.core.entity.SoftDelete;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Filter;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * The screen of soft-deleted instances: the entity chosen in "entities" gets a filter and a table of its
 * deleted instances in "tablePanel"; "restore" brings the selected ones back through the restore service.
 */
public class EntityRestore extends AbstractWindow {

    @Inject
    protected LookupField<MetaClass> entities;

    @Inject
    protected BoxLayout tablePanel;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected EntityRestoreService restoreService;

    protected CollectionDatasource entitiesDs;
    protected Table entitiesTable;
    protected Button restoreButton;
    protected Filter filter;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        entities.setOptionsMap(getEntitiesLookupFieldOptions());
        entities.addValueChangeListener(e -> buildLayout());
    }

    /** Builds the filter, the table of deleted instances and the restore button for the chosen entity. */
    @SuppressWarnings("unchecked")
    protected void buildLayout() {
        tablePanel.removeAll();
        entitiesTable = null;
        restoreButton = null;
        filter = null;
        MetaClass metaClass = entities.getValue();
        if (metaClass == null) {
            return;
        }
        entitiesDs = DsBuilder.create(getDsContext())
                .setId("entitiesDs")
                .setMetaClass(metaClass)
                .setViewName("_local")
                .buildCollectionDatasource();
        entitiesDs.setSoftDeletion(false);
        entitiesDs.setQuery("select e from " + metaClass.getName() + " e where e.deleteTs is not null");

        entitiesTable = uiComponents.create(Table.class);
        entitiesTable.setId("entitiesTable");
        entitiesTable.setMultiSelect(true);
        entitiesTable.setDatasource(entitiesDs);
        entitiesTable.setWidth("100%");
        // a column per own value of the entity (its system values but when and by whom it was deleted left out)
        for (com.telsaria.chile.core.model.MetaProperty property : metaClass.getProperties()) {
            if ((property.getRange().isDatatype() || property.getRange().isEnum()) && !java.util.Arrays.asList(
                    "id", "version", "createTs", "createdBy", "updateTs", "updatedBy").contains(property.getName())) {
                entitiesTable.addColumn(new Table.Column(property.getName()));
            }
        }

        restoreButton = uiComponents.create(Button.class);
        restoreButton.setId("restore");
        restoreButton.setAction(new AbstractAction("restore") {
            @Override
            public void actionPerform(Component component) {
                if (!entitiesTable.getSelected().isEmpty()) {
                    restoreService.restoreEntities(new ArrayList<>(entitiesTable.getSelected()));
                    entitiesDs.refresh();
                }
            }

            @Override
            public String getCaption() {
                return getMessage("restore");
            }
        });
        if (entitiesTable.getButtonsPanel() != null) {
            entitiesTable.getButtonsPanel().add(restoreButton);
        } else {
            tablePanel.add(restoreButton);
        }

        filter = uiComponents.create(Filter.class);
        filter.setDatasource(entitiesDs);
        filter.setApplyTo(entitiesTable);

        tablePanel.add(filter);
        tablePanel.add(entitiesTable);
        // the table takes the panel's height
        tablePanel.expand(entitiesTable);
        entitiesDs.refresh();
    }

    /** Caption (with the entity name) to meta-class of every persistent soft-deletable entity. */
    protected Map<String, Object> getEntitiesLookupFieldOptions() {
        Map<String, Object> options = new TreeMap<>();
        for (MetaClass metaClass : metadataTools.getAllPersistentMetaClasses()) {
            if (SoftDelete.class.isAssignableFrom(metaClass.getJavaClass())) {
                options.put(messageTools.getEntityCaption(metaClass) + " (" + metaClass.getName() + ")", metaClass);
            }
        }
        return options;
    }
}
