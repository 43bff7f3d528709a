/*
 * Customizes the inherited entity-restore screen. The entity lookup lists only restorable
 * persistent classes that licensing does not exclude. The filter loses its simple modes and gains
 * a table-settings popup. Clearing the selected entity hides the filter and the restore buttons.
 * getEntitiesLookupFieldOptions relies on getExcludedMetaClasses, which turns the names from
 * getExcludedMetaClassesNames into meta classes, so overriding the names method alone changes what
 * is offered.
 */
package com.telsaria.thesis.web.ui.restore;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.app.core.restore.EntityRestore;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;
import com.telsaria.thesis.gui.components.ThesisFilter;
import com.telsaria.thesis.web.gui.components.TableSettingsContainer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class ThesisEntityRestore extends EntityRestore {

    @Inject
    protected LookupField<?> entities;
    /**
     * Not injected. It is set in buildLayout only when filter is non-null and entitiesTable is a
     * TableSettingsContainer; otherwise it stays null.
     */
    protected TableSettingsPopupButton tableSettings;
    @Inject
    protected Metadata metadata;
    @Inject
    protected LicensingService licensingService;
    @Inject
    protected Messages messages;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // When the lookup is cleared, the filter is hidden, and so is the "restore" button of each
        // Table placed directly in tablePanel. Choosing a value again does not re-show them in
        // this listener.
        entities.addValueChangeListener(e -> {
            if(e.getValue() == null) {
                filter.setVisible(false);
                for(Component component : tablePanel.getComponents()) {
                    if(component instanceof Table) {
                        Table table = (Table) component;
                        ButtonsPanel buttonsPanel = table.getButtonsPanel();
                        Component restore = buttonsPanel.getComponent("restore");
                        if(restore != null)
                            restore.setVisible(false);
                    }
                }
            }
        });
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        if(restoreButton != null)
            restoreButton.setStyleName("v-button");

        // The filter must be a ThesisFilter, or these casts throw ClassCastException. Both simple
        // mode and simple search are turned off.
        if(filter != null) {
            ((ThesisFilter) filter).setSimpleModeAvailable(false);
            ((ThesisFilter) filter).setSimpleSearchFilterAvailable(false);

            if(entitiesTable instanceof TableSettingsContainer) {
                ComponentsFactory componentsFactory = AppConfig.getFactory();
                tableSettings = (TableSettingsPopupButton) componentsFactory.createComponent("tableSettings");
                tableSettings.setFilter(filter);

                ((TableSettingsContainer) entitiesTable).setTableSettingsPopupButton(tableSettings);
                // Called only after the button is bound to the filter and attached to the table.
                tableSettings.addFilterMaxResultsActions();
            }
        }
    }

    @Override
    protected Map<String, Object> getEntitiesLookupFieldOptions() {
        // A TreeMap keeps the options sorted by their caption key. Each key ends with the meta
        // class name in parentheses, as in "<caption> (<name>)", so two classes with the same
        // caption still get distinct keys.
        Map<String, Object> options = new TreeMap<>();

        List<MetaClass> excludedMetaClasses = getExcludedMetaClasses();

        for (MetaClass metaClass : metadataTools.getAllPersistentMetaClasses()) {
            if (excludedMetaClasses.contains(metaClass)) continue;
            // Only classes whose EnableRestore annotation value is true are offered; a missing or
            // false value leaves the class out.
            Boolean enableRestore = (Boolean) metadataTools.getMetaAnnotationAttributes(metaClass.getAnnotations(),
                    EnableRestore.class).get("value");

            if (BooleanUtils.isTrue(enableRestore)) {
                String customMessage = getMessage(metaClass + ".restore.caption");
                // The custom caption is used only if the message for "<metaClass>.restore.caption"
                // is non-empty and no longer contains that key suffix. Otherwise the entity's
                // standard caption is used.
                if (customMessage != null && !"".equals(customMessage) && !customMessage.contains(".restore.caption")) {
                    options.put(customMessage + " (" + metaClass.getName() + ")", metaClass);
                } else {
                    options.put(messageTools.getEntityCaption(metaClass) + " (" + metaClass.getName() + ")", metaClass);
                }
            }
        }
        return options;
    }

    protected List<MetaClass> getExcludedMetaClasses() {
        return Lists.newArrayList(getExcludedMetaClassesNames().stream().map(input -> metadata.getClass(input)).collect(Collectors.toList()));
    }


    protected List<String> getExcludedMetaClassesNames() {
        List<String> excluded = Lists.newArrayList();

        // When legal document integration is off, these four entity names are excluded. When it is
        // on, the list is empty and nothing is excluded.
        if (!licensingService.getLegalDocIntegrationEnabled()) {
            excluded.add("df$AccountDoc");
            excluded.add("df$PackageDoc");
            excluded.add("ts$OperatorEdm");
            excluded.add("ts$SubscriberEdm");
        }
        return excluded;
    }
}
