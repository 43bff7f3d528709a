/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.categories;

import com.telsaria.cuba.core.app.dynamicattributes.PropertyType;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.ListEditor;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.sys.ScreensHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * The editor of a dynamic attribute (attributeDs): the fields that fit its data type show (default boolean for
 * BOOLEAN, the enumeration editor for ENUMERATION, the lookup screen for ENTITY); the enumeration editor's values are
 * the attribute's enumeration (its values joined by commas); the visibility tab (tabsheet "visibility") holds the
 * table of target screens.
 */
public class AttributeEditor extends AbstractEditor<CategoryAttribute> {

    @Inject
    protected Datasource<CategoryAttribute> attributeDs;

    @Inject
    protected LookupField defaultBoolean;

    @Inject
    protected ListEditor enumerationListEditor;

    @Inject
    protected LookupField<String> screen;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected Table targetScreensTable;

    @Inject
    protected ScreensHelper screensHelper;

    @Inject
    protected Metadata metadata;

    @Inject
    protected com.telsaria.cuba.core.global.DatatypeFormatter datatypeFormatter;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        if (datasource == null) {
            datasource = attributeDs;
        }
        // a BOOLEAN attribute's default is one of the booleans, shown formatted
        Map<String, Object> booleans = new java.util.LinkedHashMap<>();
        booleans.put(datatypeFormatter.formatBoolean(true), Boolean.TRUE);
        booleans.put(datatypeFormatter.formatBoolean(false), Boolean.FALSE);
        defaultBoolean.setOptionsMap(booleans);
        attributeDs.addItemPropertyChangeListener(e -> {
            if ("dataType".equals(e.getProperty()) || "entityClass".equals(e.getProperty())) {
                changeAttributesUI();
            }
        });
        enumerationListEditor.addValueChangeListener(e -> {
            List<?> values = (List<?>) ((com.telsaria.cuba.gui.components.HasValue.ValueChangeEvent) e).getValue();
            getItem().setEnumeration(values == null || values.isEmpty() ? null
                    : values.stream().map(String::valueOf).collect(Collectors.joining(",")));
        });
        initScreenTableActions();
    }

    @Override
    protected void postInit() {
        super.postInit();
        CategoryAttribute attribute = getItem();
        if (attribute != null) {
            if (attribute.getEnumeration() != null) {
                enumerationListEditor.setValue(Arrays.asList(attribute.getEnumeration().split(",")));
            }
            changeAttributesUI();
            initScreensTable(attribute);
        }
    }

    /** The actions of the target screens table. */
    protected void initScreenTableActions() {
        targetScreensTable.addAction(new RemoveAction(targetScreensTable, false));
    }

    /** Loads the target screens of the attribute into their table. */
    protected void initScreensTable(CategoryAttribute attribute) {
        if (targetScreensTable.getDatasource() != null) {
            targetScreensTable.getDatasource().refresh();
        }
    }

    /** Shows the fields that fit the attribute's data type. */
    protected void changeAttributesUI() {
        CategoryAttribute attribute = getItem();
        PropertyType dataType = attribute == null ? null : attribute.getDataType();
        defaultBoolean.setVisible(dataType == PropertyType.BOOLEAN);
        enumerationListEditor.setVisible(dataType == PropertyType.ENUMERATION);
        screen.setVisible(dataType == PropertyType.ENTITY);
    }
}
