/*
 * Editor for schedule action types. It replaces the screenId and entityName fields of the "fields"
 * group with drop-downs, so a user picks a registered screen id and an entity name instead of
 * typing them.
 */
package com.telsaria.thesis.web.ui.scheduletask;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ScheduleActionTypeEditor extends AbstractEditor {

    /**
     * Looked up through AppBeans when the screen object is constructed, before init runs and
     * creates the custom fields.
     */
    protected UiComponents uiComponents = AppBeans.get(UiComponents.NAME);

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        FieldGroup fields = (FieldGroup) getComponent("fields");
        fields.requestFocus();

        FieldGroup.FieldConfig f = fields.getField("screenId");

        // The options list is built when the field generator runs, from every window id that
        // WindowConfig knows at that time.
        fields.addCustomField(f, (datasource, propertyId) -> {
            LookupField lookupField = (LookupField) uiComponents.create(LookupField.NAME);

            WindowConfig windowConfig= AppBeans.get(WindowConfig.class);
            Collection<WindowInfo> windowInfoCollection = windowConfig.getWindows();
            List lst = new ArrayList();
            for (WindowInfo windowInfo : windowInfoCollection) {
                lst.add(windowInfo.getId());
            }
            lookupField.setOptionsList(lst);
            return lookupField;

        });
        FieldGroup.FieldConfig entityNameField = fields.getField("entityName");

        // Offers the name of every meta class in the metadata session, in the session's iteration
        // order, with no sorting.
        fields.addCustomField(entityNameField, (datasource, propertyId) -> {
            LookupField lookupField = (LookupField) uiComponents.create(LookupField.NAME);
            Collection<MetaClass> metaClasses = AppBeans.get(Metadata.class).getSession().getClasses();
            List lst = new ArrayList();
            for (MetaClass metaClass : metaClasses ) {
                lst.add(metaClass.getName());
            }
            lookupField.setOptionsList(lst);
            return lookupField;
        });
    }
}
