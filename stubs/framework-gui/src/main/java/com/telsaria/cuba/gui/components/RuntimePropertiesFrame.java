/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.app.dynamicattributes.PropertyType;
import com.telsaria.cuba.core.entity.Categorized;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.data.value.DatasourceValueSource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.RuntimePropsDatasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The frame that shows an entity's runtime (dynamic attribute) properties; loaded from its XML template. Below the
 * category picker it has a field per attribute of the category of the main datasource's item, bound to the window's
 * runtime-properties datasource (required as the attribute is); the fields follow the item and its category.
 */
public class RuntimePropertiesFrame extends AbstractFrame {

    /** The id of the frame's category picker; its caption is "categoryLabel". */
    public static final String CATEGORY_FIELD_ID = "categoryField";
    public static final String CATEGORY_LABEL_ID = "categoryLabel";

    protected boolean requiredControlEnabled = true;

    protected RuntimePropsDatasource runtimeDs;
    protected final List<Component> attributeFields = new ArrayList<>();

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        for (Datasource datasource : getDsContext().getAll()) {
            if (datasource instanceof RuntimePropsDatasource) {
                runtimeDs = (RuntimePropsDatasource) datasource;
                break;
            }
        }
        if (runtimeDs == null) {
            return;
        }
        runtimeDs.addItemChangeListener(e -> showAttributes());
        // a value set elsewhere (the other frame of the window, a template) is shown
        runtimeDs.addItemPropertyChangeListener(e -> {
            for (Component component : attributeFields) {
                Field field = (Field) component;
                if (DynamicAttributesUtils.encodeAttributeCode(field.getId()).equals(e.getProperty())
                        && !Objects.equals(field.getValue(), e.getValue())) {
                    field.setValue(e.getValue());
                }
            }
        });
        if (runtimeDs.getMainDs() != null) {
            runtimeDs.getMainDs().addItemPropertyChangeListener(e -> {
                if ("category".equals(e.getProperty())) {
                    showAttributes();
                }
            });
        }
        showAttributes();
    }

    /** A field per attribute of the main item's category, in the attributes' order. */
    protected void showAttributes() {
        for (Component field : attributeFields) {
            remove(field);
        }
        attributeFields.clear();
        Object mainItem = runtimeDs.getMainDs() == null ? null : runtimeDs.getMainDs().getItem();
        Category category = mainItem instanceof Categorized ? ((Categorized) mainItem).getCategory() : null;
        if (category == null || runtimeDs.getItem() == null) {
            return;
        }
        LoadContext<CategoryAttribute> context = new LoadContext<>(CategoryAttribute.class).setView("_local");
        context.setQueryString("select a from sys$CategoryAttribute a where a.category.id = :category order by a.orderNo")
                .setParameter("category", category.getId());
        for (CategoryAttribute attribute : getDsContext().getDataSupplier().loadList(context)) {
            Field field = createField(attribute);
            if (field == null) {
                continue;
            }
            field.setId(attribute.getCode());
            field.setCaption(attribute.getName());
            if (StringUtils.isNotBlank(attribute.getWidth())) {
                field.setWidth(attribute.getWidth());
            }
            field.setRequired(requiredControlEnabled && BooleanUtils.isTrue(attribute.getRequired()));
            field.setValueSource(new DatasourceValueSource(runtimeDs, DynamicAttributesUtils.getMetaPropertyPath(
                    runtimeDs.getMainDs().getMetaClass(), attribute)));
            add(field);
            attributeFields.add(field);
        }
    }

    /** The field of the attribute's type: a check box, a date field, a list of the enumeration's values or a text field. */
    protected Field createField(CategoryAttribute attribute) {
        UiComponents uiComponents = AppBeans.get(UiComponents.NAME);
        PropertyType type = attribute.getDataType();
        if (BooleanUtils.isTrue(attribute.getIsEntity()) || type == PropertyType.ENTITY) {
            // the values store an entity's id only: no field shows them
            return null;
        }
        if (type == PropertyType.BOOLEAN) {
            return uiComponents.create(CheckBox.class);
        }
        if (type == PropertyType.DATE || type == PropertyType.DATE_WITHOUT_TIME) {
            return uiComponents.create(DateField.class);
        }
        if (type == PropertyType.ENUMERATION) {
            LookupField lookupField = uiComponents.create(LookupField.class);
            lookupField.setOptionsList(Arrays.asList(StringUtils.split(StringUtils.defaultString(attribute.getEnumeration()), ",")));
            return lookupField;
        }
        TextField textField = uiComponents.create(TextField.class);
        if (type == PropertyType.INTEGER) {
            textField.setDatatype(Integer.class);
        } else if (type == PropertyType.DOUBLE || type == PropertyType.DECIMAL) {
            textField.setDatatype(Double.class);
        }
        return textField;
    }

    /** Shows or hides the category picker and its caption. */
    public void setCategoryFieldVisible(boolean visible) {
        for (String id : new String[]{CATEGORY_FIELD_ID, CATEGORY_LABEL_ID}) {
            Component component = getComponent(id);
            if (component != null) {
                component.setVisible(visible);
            }
        }
    }

    /** Lets the user change the category, or not. */
    public void setCategoryFieldEditable(boolean editable) {
        Component component = getComponent(CATEGORY_FIELD_ID);
        if (component instanceof Component.Editable) {
            ((Component.Editable) component).setEditable(editable);
        }
    }

    /**
     * Whether the required properties must be filled: when off, none of the frame's property
     * fields is required.
     */
    public void setRequiredControlEnabled(boolean requiredControlEnabled) {
        this.requiredControlEnabled = requiredControlEnabled;
        if (!requiredControlEnabled) {
            for (Component component : getComponents()) {
                if (component instanceof Field && !CATEGORY_FIELD_ID.equals(component.getId())) {
                    ((Field) component).setRequired(false);
                }
            }
        }
    }
}
