/*
 * Lets the user map the columns of an import template to properties of an import data type by
 * editing ImportDataAttr rows in a table. init reads three caller params: the template header, the
 * import type and a list of unsaved attributes. applySettings then builds two editable generated
 * columns and refreshes the datasource with those values. It also listens for property-name
 * changes and recomputes each row's field type. apply either commits the datasource or, for a type
 * not yet persisted, copies the rows into toCommit for the caller to save.
 */
package com.telsaria.thesis.web.ui.importerdoc;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.filter.ParamType;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.entity.ImportDataAttr;
import com.telsaria.thesis.core.entity.ImportDataType;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class AssociationFrame extends AbstractWindow {
    @Inject
    protected Button okButton;
    @Inject
    protected Table importDataAttrTable;
    @Inject
    protected CollectionDatasourceImpl<ImportDataAttr, UUID> importDataAttrDs;
    @Inject
    protected Metadata metadata;

    /**
     * Maps column index to column name, taken from the headPattern param; it is forwarded on
     * refresh as templateFieldsName, which decides which rows are kept or created.
     */
    protected Map<Integer, String> headTemplate;
    protected ImportDataType importDataType;
    /**
     * Replaced in init by whatever list the caller passes as inMemoryArrt; this reference is
     * forwarded on refresh, refilled by apply for a new import type and exposed through
     * getToCommit.
     */
    protected List<Entity> toCommit = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        headTemplate = (Map) params.get("headPattern");
        importDataType = (ImportDataType) params.get("importDataType");
        toCommit = (List<Entity>) params.get("inMemoryArrt");
    }

    /**
     * Replaces the propertyName cells with a 200-wide text field per row; each edit is written
     * straight onto the row's entity, the same property the listener added in applySettings reacts
     * to.
     */
    protected void initPropertyGenerateColumn() {
        ComponentsFactory componentsFactory = AppBeans.get("cuba_ComponentsFactory");
        importDataAttrTable.removeGeneratedColumn("fieldType");
        importDataAttrTable.addGeneratedColumn("propertyName", new Table.ColumnGenerator<ImportDataAttr>() {
            @Override
            public Component generateCell(ImportDataAttr entity) {
                TextField<String> textField = componentsFactory.createComponent(TextField.class);
                textField.setValue(entity.getPropertyName());
                textField.setWidth("200");
                textField.addValueChangeListener(e ->
                                entity.setPropertyName(e.getValue())
                );
                return textField;
            }
        });
    }

    /**
     * Builds each fieldType cell by case: no type gives an empty label, a type without '$' is
     * shown as a plain value type by its localized name, and a type with '$' is resolved through
     * the row's property. Removing the column first lets the listener in applySettings call this
     * again to rebuild every cell.
     */
    protected void initFieldTypeGenerateColumn() {
        importDataAttrTable.removeGeneratedColumn("fieldType");

        ComponentsFactory componentsFactory = AppBeans.get("cuba_ComponentsFactory");
        importDataAttrTable.addGeneratedColumn("fieldType", new Table.ColumnGenerator<ImportDataAttr>() {
            @Override
            public Component generateCell(ImportDataAttr entity) {
                String fieldType = entity.getFieldType();
                if (fieldType == null) {
                    return componentsFactory.createComponent("label");
                } else {
                    if (!fieldType.contains("$")) {
                        Label fieldTypeLabel = componentsFactory.createComponent(Label.class);
                        fieldTypeLabel.setValue(getPrimitiveLocal(fieldType));
                        return fieldTypeLabel;
                    } else {
                        // If the row's property name doesn't resolve on the import type, the cell
                        // falls back to an empty label.
                        MetaProperty atrProperty = ImportUtils.getPropertyByPropertyName(entity.getPropertyName(), importDataType);
                        if (atrProperty != null) {
                            Class metaPropertyClass = atrProperty.getJavaType();
                            if (entity.getFieldType() == null) {
                                MetaClass mc = AppBeans.get(Metadata.class).getSession().getClass(metaPropertyClass);
                                if (mc != null) {
                                    entity.setFieldType(mc.getName());
                                } else {
                                    entity.setFieldType(metaPropertyClass.getSimpleName());
                                }
                            }

                            String propertyName = atrProperty.getName();
                            // Only these three properties offer a choice of entity type; for
                            // example sender lists the captions of df$Company, df$Individual and
                            // df$Employee, while contractor lists only the first two.
                            if ("docOfficeDataAddressees".equals(propertyName)
                                    || "sender".equals(propertyName)
                                    || "contractor".equals(propertyName)) {
                                final LookupField<String> lookupField = componentsFactory.createComponent(LookupField.class);
                                // The option map is keyed by entity caption with the entity name
                                // as value, so the lookup shows captions but stores a name such as
                                // df$Company into fieldType.
                                Map<String, List<String>> propertyNameByFieldTypeMap = getVariablePropertyMap();
                                Map<String, Map<String, String>> map = convertToMap(propertyNameByFieldTypeMap);
                                Map<String, String> optionMap = map.get(atrProperty.getName());
                                lookupField.setOptionsMap(optionMap);
                                lookupField.setValue(entity.getFieldType());
                                lookupField.setWidth("200");
                                lookupField.addValueChangeListener(e ->
                                                entity.setFieldType(e.getValue())
                                );
                                return lookupField;
                            } else {
                                // Any other property with an entity-style type gets a read-only
                                // caption from getLocClassValue.
                                Label propertyTypeLabel = componentsFactory.createComponent(Label.class);
                                propertyTypeLabel.setValue(getLocClassValue(atrProperty));
                                return propertyTypeLabel;
                            }
                        } else {
                            return componentsFactory.createComponent("label");
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the simple type name itself as the message key in this screen's message pack.
     */
    protected String getPrimitiveLocal(String className) {
        return AppBeans.get(Messages.class).getMessage(this.getClass(), className);

    }

    /**
     * Checks an enum property first, then a registered entity class, then a fixed list of Java
     * value types. For example, java.sql.Date yields DATE while java.util.Date yields DATETIME.
     * Any unlisted class falls back to its simple name.
     */
    protected String getLocClassValue(MetaProperty metaProperty) {
        Class targetClass = metaProperty.getJavaType();

        if (MetaProperty.Type.ENUM == metaProperty.getType()) {
            return AppBeans.get(MessageTools.class).getPropertyCaption(metaProperty);
        }

        MetaClass mc = AppBeans.get(Metadata.class).getSession().getClass(targetClass);

        if (mc != null) {
            return AppBeans.get(MessageTools.class).getEntityCaption(mc);
        }

        if (String.class.equals(targetClass)) {
            return ParamType.STRING.toString();
        }
        if (Date.class.equals(targetClass)) {
            return ParamType.DATE.toString();
        }
        if (java.util.Date.class.equals(targetClass)) {
            return ParamType.DATETIME.toString();
        }
        if (Boolean.class.equals(targetClass)) {
            return ParamType.BOOLEAN.toString();
        }
        if (BigDecimal.class.equals(targetClass)) {
            return ParamType.BIGDECIMAL.toString();
        }
        if (Double.class.equals(targetClass)) {
            return ParamType.DOUBLE.toString();
        }
        if (Integer.class.equals(targetClass)) {
            return ParamType.INTEGER.toString();
        }
        if (Long.class.equals(targetClass)) {
            return ParamType.LONG.toString();
        }
        if (UUID.class.equals(targetClass)) {
            return ParamType.UUID.toString();
        }
        return targetClass.getSimpleName();
    }





    /**
     * Column generators are installed before the refresh so loaded rows render with them; the
     * refresh keys match those read by ImportDataAttrDataSource.loadData to filter, merge and
     * create rows.
     */
    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        initPropertyGenerateColumn();
        initFieldTypeGenerateColumn();

        Map<String, Object> refreshParams = new HashMap<>();
        refreshParams.put("importDataType", importDataType);
        refreshParams.put("templateFieldsName", headTemplate);

        refreshParams.put("inMemoryArrt", toCommit);
        importDataAttrDs.refresh(refreshParams);

        // On a property-name change, fieldType becomes the entity name if the property's Java type
        // is a registered entity, else the class's simple name, or an empty string if the name
        // doesn't resolve. The fieldType column is then rebuilt so the cell can switch between
        // label and lookup.
        importDataAttrDs.addItemPropertyChangeListener(e -> {
            if ("propertyName".equals(e.getProperty())) {
                MetaProperty atrProperty = ImportUtils.getPropertyByPropertyName(e.getItem().getPropertyName(), importDataType);
                if (atrProperty != null) {
                    Class cl = atrProperty.getJavaType();
                    MetaClass metaClass = metadata.getSession().getClass(cl);
                    if (metaClass != null) {
                        e.getItem().setFieldType(metaClass.getName());
                    } else {
                        e.getItem().setFieldType(cl.getSimpleName());
                    }
                } else {
                    e.getItem().setFieldType("");
                }
                initFieldTypeGenerateColumn();
            }
        });
    }

    /**
     * For a new import type, rows are copied into toCommit instead of being committed, and the
     * datasource is marked unmodified; either way the window closes with the commit action id.
     */
    public void apply() {
        if (!PersistenceHelper.isNew(importDataType)) {
            importDataAttrDs.commit();
        } else {
            addAttrtToCommit();
            importDataAttrDs.setModified(false);
        }
        close("commit");
    }

    /**
     * Clearing first keeps repeated calls from adding the same rows twice; every current item is
     * then fetched by its id.
     */
    protected void addAttrtToCommit() {
        toCommit.clear();
        final Collection itemIds = importDataAttrDs.getItemIds();
        for (Object o : itemIds) {
            toCommit.add(importDataAttrDs.getItem((UUID) o));
        }
    }

    /**
     * Turns each property's list of entity names into a caption-to-name map; if two names share a
     * caption, the later one overwrites the earlier.
     */
    protected Map<String, Map<String, String>> convertToMap(Map<String, List<String>> records) {
        Map<String, Map<String, String>> resultMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : records.entrySet()) {
            Map<String, String> map = new HashMap<>();
            for (String s : entry.getValue()) {
                MetaClass mc = AppBeans.get(Metadata.class).getSession().getClass(s);
                map.put(AppBeans.get(MessageTools.class).getEntityCaption(mc), s);
            }
            resultMap.put(entry.getKey(), map);
        }

        return resultMap;
    }

    /**
     * Fixed table of the entity names each selectable property may point to; its keys must match
     * the three property names tested in initFieldTypeGenerateColumn, or the lookup gets a null
     * option map.
     */
    protected Map<String, List<String>> getVariablePropertyMap() {
        Map<String, List<String>> map = new HashMap<>();
        List<String> addresses = new ArrayList<>();
        addresses.add("df$Company");
        addresses.add("df$Individual");
        addresses.add("df$Employee");
        map.put("docOfficeDataAddressees", addresses);

        List<String> sender = new ArrayList<>();
        sender.add("df$Company");
        sender.add("df$Individual");
        sender.add("df$Employee");
        map.put("sender", sender);

        List<String> contractor = new ArrayList<>();
        contractor.add("df$Company");
        contractor.add("df$Individual");
        map.put("contractor", contractor);

        return map;
    }

    /**
     * Builds a new list of the datasource's current items in item-id order, leaving toCommit
     * untouched.
     */
    public List<ImportDataAttr> getAttrs() {
        List<ImportDataAttr> attrs = new ArrayList<>();
        final Collection itemIds = importDataAttrDs.getItemIds();
        for (Object o : itemIds) {
            attrs.add(importDataAttrDs.getItem((UUID) o));
        }
        return attrs;
    }

    public List<Entity> getToCommit() {
        return toCommit;
    }
}
