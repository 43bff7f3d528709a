/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.List;

import javax.annotation.Nullable;


/** A form of fields, each described by a field config, bound to a datasource. */
public interface FieldGroup extends Component.OrderedContainer, Component.BelongToFrame, Component.HasCaption,
        Component.Editable, Validatable, ComponentContainer {

    String NAME = "fieldGroup";

    List<FieldConfig> getFields();

    @Nullable
    FieldConfig getField(String fieldId);

    FieldConfig getFieldNN(String fieldId);

    void addField(FieldConfig field);

    void removeField(String fieldId);

    FieldConfig createField(String id);

    /** Focuses the first field that can take the focus. */
    default void requestFocus() {
        for (FieldConfig fc : getFields()) {
            Component c = getFieldComponent(fc.getId());
            if (c instanceof Component.Focusable && c.isVisible() && c.isEnabled()) {
                ((Component.Focusable) c).focus();
                return;
            }
        }
    }

    /** The component of a field (null when the field has none yet). */
    @Nullable
    Component getFieldComponent(String fieldId);

    Datasource getDatasource();

    void setDatasource(Datasource datasource);

    void bind();

    boolean isRequired(String fieldId);

    void setRequired(String fieldId, boolean required, String message);

    void addCustomField(String fieldId, CustomFieldGenerator fieldGenerator);

    void addCustomField(FieldConfig field, CustomFieldGenerator fieldGenerator);

    /** The description of one field of the group. */
    interface FieldConfig extends com.telsaria.cuba.gui.components.HasXmlDescriptor, HasFormatter {
        String getId();

        String getProperty();

        void setProperty(String property);

        Datasource getTargetDatasource();

        Datasource getDatasource();

        void setDatasource(Datasource datasource);

        CollectionDatasource getOptionsDatasource();

        void setOptionsDatasource(CollectionDatasource optionsDatasource);

        String getCaption();

        void setCaption(String caption);

        String getDescription();

        void setDescription(String description);

        boolean isRequired();

        void setRequired(Boolean required);

        String getRequiredMessage();

        void setRequiredMessage(String requiredMessage);

        boolean isVisible();

        void setVisible(boolean visible);

        boolean isEditable();

        void setEditable(Boolean editable);

        boolean isEnabled();

        void setEnabled(Boolean enabled);

        String getWidth();

        void setWidth(String width);

        boolean isCustom();

        void setCustom(boolean custom);

        Component getComponent();

        void setComponent(Component component);
    }

    /** Makes the component of a custom field. */
    @FunctionalInterface
    interface CustomFieldGenerator {
        Component generateField(Datasource datasource, String propertyId);
    }

    /** The component of a field (null for no field or no component yet). */
    @Nullable
    default Component getFieldComponent(@Nullable FieldConfig field) {
        return field == null ? null : getFieldComponent(field.getId());
    }

    /** Sets whether a field (and its component) can be edited. */
    default void setEditable(String fieldId, boolean editable) {
        getFieldNN(fieldId).setEditable(editable);
        Component component = getFieldComponent(fieldId);
        if (component instanceof Component.Editable) {
            ((Component.Editable) component).setEditable(editable);
        }
    }

    /** Shows or hides a field (and its component). */
    default void setVisible(String fieldId, boolean visible) {
        getFieldNN(fieldId).setVisible(visible);
        Component component = getFieldComponent(fieldId);
        if (component != null) {
            component.setVisible(visible);
        }
    }

    /** Sets the value of a field: through its component, else into the item of the group's datasource. */
    @SuppressWarnings("unchecked")
    default void setFieldValue(String fieldId, Object value) {
        Component component = getFieldComponent(fieldId);
        if (component instanceof HasValue) {
            ((HasValue<Object>) component).setValue(value);
        } else if (getDatasource() != null && getDatasource().getItem() != null) {
            String property = getFieldNN(fieldId).getProperty();
            getDatasource().getItem().setValue(property != null ? property : fieldId, value);
        }
    }

    /** The value of the field's component (null when it has none or holds no value). */
    default Object getFieldValue(FieldConfig field) {
        Component c = getFieldComponent(field.getId());
        return c instanceof HasValue ? ((HasValue) c).getValue() : null;
    }

    default boolean isRequired(FieldConfig field) {
        return isRequired(field.getId());
    }
}
