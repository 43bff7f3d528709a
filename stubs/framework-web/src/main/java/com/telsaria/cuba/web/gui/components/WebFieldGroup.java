/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.FieldGroup;
import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.components.factories.FieldGroupFieldFactory;
import com.telsaria.cuba.gui.components.factories.FieldGroupFieldFactoryImpl;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * A field group over a Vaadin form layout: one row per field config; {@link #bind()} makes the component of each
 * field (by its custom generator, else by the field factory) bound to the field's datasource and property.
 */
public class WebFieldGroup extends WebAbstractComponent<com.vaadin.ui.FormLayout> implements FieldGroup {

    protected final List<FieldConfig> fields = new ArrayList<>();
    protected final Map<String, CustomFieldGenerator> generators = new HashMap<>();
    protected Datasource datasource;
    protected String caption;
    protected String description;
    protected boolean editable = true;
    protected FieldGroupFieldFactory fieldFactory = new FieldGroupFieldFactoryImpl();

    public WebFieldGroup() {
        component = new com.vaadin.ui.FormLayout();
    }

    @Override
    public List<FieldConfig> getFields() {
        return Collections.unmodifiableList(fields);
    }

    @Override
    public FieldConfig getField(String fieldId) {
        for (FieldConfig fc : fields) {
            if (fc.getId().equals(fieldId)) {
                return fc;
            }
        }
        return null;
    }

    @Override
    public FieldConfig getFieldNN(String fieldId) {
        FieldConfig fc = getField(fieldId);
        if (fc == null) {
            throw new IllegalArgumentException("No field " + fieldId + " in the field group " + getId());
        }
        return fc;
    }

    @Override
    public void addField(FieldConfig field) {
        fields.add(field);
        if (field.getComponent() != null) {
            addFieldComponent(field);
        }
    }

    @Override
    public void removeField(String fieldId) {
        FieldConfig fc = getField(fieldId);
        if (fc != null) {
            fields.remove(fc);
            if (fc.getComponent() != null) {
                component.removeComponent(WebComponentsHelper.getComposition(fc.getComponent()));
                fc.getComponent().setParent(null);
            }
        }
    }

    @Override
    public FieldConfig createField(String id) {
        return new FieldConfigImpl(id);
    }

    @Override
    public Component getFieldComponent(String fieldId) {
        FieldConfig fc = getField(fieldId);
        return fc == null ? null : fc.getComponent();
    }

    @Override
    public Datasource getDatasource() {
        return datasource;
    }

    @Override
    public void setDatasource(Datasource datasource) {
        this.datasource = datasource;
    }

    /** Makes and shows the component of every field that has none yet. */
    @Override
    public void bind() {
        for (FieldConfig fc : fields) {
            if (fc.getComponent() != null) {
                continue;
            }
            CustomFieldGenerator generator = generators.get(fc.getId());
            Component c;
            if (generator != null) {
                c = generator.generateField(fc.getTargetDatasource(), fc.getProperty());
            } else if (fc.getProperty() != null && fc.getTargetDatasource() != null) {
                c = fieldFactory.createField(fc).getComponent();
            } else {
                continue;
            }
            if (c == null) {
                continue;
            }
            if (c.getId() == null) {
                c.setId(fc.getId());
            }
            if (c instanceof Field) {
                Field f = (Field) c;
                if (fc.getCaption() != null) {
                    f.setCaption(fc.getCaption());
                }
                f.setRequired(fc.isRequired());
                f.setRequiredMessage(fc.getRequiredMessage());
                f.setEditable(editable && fc.isEditable());
            }
            c.setVisible(fc.isVisible());
            c.setEnabled(fc.isEnabled());
            if (fc.getWidth() != null) {
                c.setWidth(fc.getWidth());
            }
            fc.setComponent(c);
            addFieldComponent(fc);
        }
    }

    protected void addFieldComponent(FieldConfig fc) {
        Component c = fc.getComponent();
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(c);
        if (vComponent != null) {
            component.addComponent(vComponent, Math.min(fields.indexOf(fc), component.getComponentCount()));
        }
        c.setParent(this);
        if (frame != null && c instanceof BelongToFrame && ((BelongToFrame) c).getFrame() == null) {
            ((BelongToFrame) c).setFrame(frame);
        }
    }

    @Override
    public boolean isRequired(String fieldId) {
        FieldConfig fc = getFieldNN(fieldId);
        return fc.getComponent() instanceof Field ? ((Field) fc.getComponent()).isRequired() : fc.isRequired();
    }

    @Override
    public void setRequired(String fieldId, boolean required, String message) {
        FieldConfig fc = getFieldNN(fieldId);
        fc.setRequired(required);
        fc.setRequiredMessage(message);
        if (fc.getComponent() instanceof Field) {
            ((Field) fc.getComponent()).setRequired(required);
            ((Field) fc.getComponent()).setRequiredMessage(message);
        }
    }

    @Override
    public void addCustomField(String fieldId, CustomFieldGenerator fieldGenerator) {
        FieldConfig fc = getField(fieldId);
        if (fc == null) {
            fc = createField(fieldId);
            addField(fc);
        }
        addCustomField(fc, fieldGenerator);
    }

    @Override
    public void addCustomField(FieldConfig field, CustomFieldGenerator fieldGenerator) {
        field.setCustom(true);
        generators.put(field.getId(), fieldGenerator);
        // the generator makes the field's component at once: the callers read it right after
        if (field.getComponent() == null && fields.contains(field)) {
            bind();
        }
    }

    // containers: the fields' components

    @Override
    public void add(Component childComponent) {
        add(childComponent, fields.size());
    }

    @Override
    public void add(Component childComponent, int index) {
        FieldConfig fc = createField(childComponent.getId() != null ? childComponent.getId() : "field" + fields.size());
        fc.setComponent(childComponent);
        fields.add(Math.min(index, fields.size()), fc);
        addFieldComponent(fc);
    }

    @Override
    public int indexOf(Component child) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getComponent() == child) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Component getComponent(int index) {
        return index >= 0 && index < fields.size() ? fields.get(index).getComponent() : null;
    }

    @Override
    public void remove(Component childComponent) {
        for (FieldConfig fc : new ArrayList<>(fields)) {
            if (fc.getComponent() == childComponent) {
                removeField(fc.getId());
            }
        }
    }

    @Override
    public void removeAll() {
        for (FieldConfig fc : new ArrayList<>(fields)) {
            removeField(fc.getId());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(String id) {
        for (Component c : getComponents()) {
            if (id.equals(c.getId())) {
                return (T) c;
            }
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        List<Component> result = new ArrayList<>();
        for (FieldConfig fc : fields) {
            if (fc.getComponent() != null) {
                result.add(fc.getComponent());
            }
        }
        return result;
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        for (Component c : getOwnComponents()) {
            if (c instanceof BelongToFrame && ((BelongToFrame) c).getFrame() == null) {
                ((BelongToFrame) c).setFrame(frame);
            }
        }
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
        component.setCaption(caption);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        for (FieldConfig fc : fields) {
            if (fc.getComponent() instanceof Editable) {
                ((Editable) fc.getComponent()).setEditable(editable && fc.isEditable());
            }
        }
    }

    @Override
    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    @Override
    public void validate() throws ValidationException {
        for (Component c : getOwnComponents()) {
            if (c instanceof Validatable && c.isVisible() && c.isEnabled()) {
                ((Validatable) c).validate();
            }
        }
    }

    /** A field of the group. */
    public class FieldConfigImpl implements FieldConfig {

        protected final String id;
        protected String property;
        protected Datasource datasource;
        protected CollectionDatasource optionsDatasource;
        protected String caption;
        protected String description;
        protected boolean required;
        protected String requiredMessage;
        protected boolean visible = true;
        protected boolean editable = true;
        protected boolean enabled = true;
        protected String width;
        protected boolean custom;
        protected Component fieldComponent;
        protected Element xmlDescriptor;
        protected Formatter formatter;

        public FieldConfigImpl(String id) {
            this.id = id;
            this.property = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getProperty() {
            return property;
        }

        @Override
        public void setProperty(String property) {
            this.property = property;
        }

        @Override
        public Datasource getTargetDatasource() {
            return datasource != null ? datasource : WebFieldGroup.this.datasource;
        }

        @Override
        public Datasource getDatasource() {
            return datasource;
        }

        @Override
        public void setDatasource(Datasource datasource) {
            this.datasource = datasource;
        }

        @Override
        public CollectionDatasource getOptionsDatasource() {
            return optionsDatasource;
        }

        @Override
        public void setOptionsDatasource(CollectionDatasource optionsDatasource) {
            this.optionsDatasource = optionsDatasource;
        }

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public void setCaption(String caption) {
            this.caption = caption;
            if (fieldComponent instanceof HasCaption) {
                ((HasCaption) fieldComponent).setCaption(caption);
            }
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public void setRequired(Boolean required) {
            this.required = Boolean.TRUE.equals(required);
        }

        @Override
        public String getRequiredMessage() {
            return requiredMessage;
        }

        @Override
        public void setRequiredMessage(String requiredMessage) {
            this.requiredMessage = requiredMessage;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
            if (fieldComponent != null) {
                fieldComponent.setVisible(visible);
            }
        }

        @Override
        public boolean isEditable() {
            return editable;
        }

        @Override
        public void setEditable(Boolean editable) {
            this.editable = !Boolean.FALSE.equals(editable);
            if (fieldComponent instanceof Editable) {
                ((Editable) fieldComponent).setEditable(this.editable && WebFieldGroup.this.editable);
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(Boolean enabled) {
            this.enabled = !Boolean.FALSE.equals(enabled);
            if (fieldComponent != null) {
                fieldComponent.setEnabled(this.enabled);
            }
        }

        @Override
        public String getWidth() {
            return width;
        }

        @Override
        public void setWidth(String width) {
            // In this stub the width is only stored: it reaches a component only when bind() makes
            // one, and a component the field already has keeps its width. The framework's field
            // config also applies the width to a component it already holds.
            this.width = width;
        }

        @Override
        public boolean isCustom() {
            return custom;
        }

        @Override
        public void setCustom(boolean custom) {
            this.custom = custom;
        }

        @Override
        public Component getComponent() {
            return fieldComponent;
        }

        @Override
        public void setComponent(Component component) {
            this.fieldComponent = component;
        }

        @Override
        public Element getXmlDescriptor() {
            return xmlDescriptor;
        }

        @Override
        public void setXmlDescriptor(Element element) {
            this.xmlDescriptor = element;
        }

        @Override
        public Formatter getFormatter() {
            return formatter;
        }

        @Override
        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }
    }
}
