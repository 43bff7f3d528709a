/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaPickerField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;

/** A picker of an entity over the Vaadin picker: the value's caption and a button for each action. */
public class WebPickerField<V extends Entity> extends WebAbstractField<CubaPickerField<V>, V>
        implements PickerField<V> {

    protected final List<Action> actions = new ArrayList<>();
    protected final Map<Action, CubaButton> actionButtons = new LinkedHashMap<>();
    protected final List<FieldListener> fieldListeners = new ArrayList<>();
    protected MetaClass metaClass;
    protected CaptionMode captionMode = CaptionMode.ITEM;
    protected String captionProperty;
    protected Function<? super V, String> optionCaptionProvider;
    protected Configuration configuration;

    public WebPickerField() {
        component = createComponent();
        component.setCaptionFormatter(this::formatValue);
        component.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                setValueFromPresentation(e.getValue());
            }
        });
    }

    protected CubaPickerField<V> createComponent() {
        return new CubaPickerField<>();
    }

    public CubaPickerField<V> getComponent() {
        return component;
    }

    @Inject
    protected void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    protected String formatValue(V value) {
        if (value == null) {
            return "";
        }
        if (optionCaptionProvider != null) {
            return optionCaptionProvider.apply(value);
        }
        if (captionMode == CaptionMode.PROPERTY && captionProperty != null) {
            Object caption = value.getValueEx(captionProperty);
            return caption == null ? "" : caption.toString();
        }
        return value.getInstanceName();
    }

    public void setOptionCaptionProvider(Function<? super V, String> optionCaptionProvider) {
        this.optionCaptionProvider = optionCaptionProvider;
        component.setCaptionFormatter(this::formatValue);
    }

    public Function<? super V, String> getOptionCaptionProvider() {
        return optionCaptionProvider;
    }

    @Override
    public void setValue(V value) {
        checkValueType(value);
        super.setValue(value);
    }

    /** A value must be an instance of the field's entity. */
    protected void checkValueType(V value) {
        MetaClass fieldMetaClass = getMetaClass();
        if (value != null && fieldMetaClass != null && value.getMetaClass() != null
                && !fieldMetaClass.getJavaClass().isAssignableFrom(value.getMetaClass().getJavaClass())) {
            throw new IllegalArgumentException("Value of " + value.getMetaClass().getName()
                    + " does not fit the field of " + fieldMetaClass.getName());
        }
    }

    @Override
    protected void setValueToPresentation(V value) {
        component.setValue(value);
    }

    @Override
    public void setDatasource(Datasource datasource, String property) {
        super.setDatasource(datasource, property);
        if (metaPropertyPath != null && metaPropertyPath.getRange().isClass()) {
            metaClass = metaPropertyPath.getRange().asClass();
        }
    }

    @Override
    public MetaClass getMetaClass() {
        return metaClass;
    }

    @Override
    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    @Override
    public void setCaptionMode(CaptionMode captionMode) {
        this.captionMode = captionMode;
        component.setCaptionFormatter(this::formatValue);
    }

    @Override
    public String getCaptionProperty() {
        return captionProperty;
    }

    @Override
    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
        if (captionProperty != null) {
            captionMode = CaptionMode.PROPERTY;
        }
        component.setCaptionFormatter(this::formatValue);
    }

    // actions: one button each

    @Override
    public LookupAction addLookupAction() {
        LookupAction action = new LookupAction(this);
        addAction(action);
        return action;
    }

    @Override
    public ClearAction addClearAction() {
        ClearAction action = new ClearAction(this);
        addAction(action);
        return action;
    }

    @Override
    public OpenAction addOpenAction() {
        OpenAction action = new OpenAction(this);
        addAction(action);
        return action;
    }

    @Override
    public void addAction(Action action, int index) {
        Action old = getAction(action.getId());
        if (old != null) {
            index = actions.indexOf(old);
            removeAction(old);
        }
        index = Math.min(index, actions.size());
        actions.add(index, action);
        CubaButton button = new CubaButton();
        setPickerButtonAction(button, action);
        actionButtons.put(action, button);
        component.addButton(button, index);
    }

    /** The button performs the action and shows its caption, icon and state. */
    protected void setPickerButtonAction(CubaButton button, Action action) {
        button.setDescription(action.getCaption());
        if (action.getIcon() != null) {
            button.setIcon(getIconResource(action.getIcon()));
        } else {
            button.setCaption(action.getCaption());
        }
        // The button takes the action's enabled and visible state only once, when it is added,
        // because this stub does not listen to the action. The framework's picker field also
        // updates its buttons as the action's properties change.
        button.setEnabled(action.isEnabled());
        button.setVisible(action.isVisible());
        button.addClickListener(event -> action.actionPerform(this));
    }

    @Override
    public void removeAction(Action action) {
        if (action != null && actions.remove(action)) {
            CubaButton button = actionButtons.remove(action);
            if (button != null) {
                component.removeButton(button);
            }
        }
    }

    @Override
    public Collection<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        for (Map.Entry<Action, CubaButton> entry : actionButtons.entrySet()) {
            if (entry.getKey() instanceof StandardAction) {
                ((StandardAction) entry.getKey()).setEditable(editable);
                entry.getValue().setVisible(editable && entry.getKey().isVisible());
            }
        }
    }
}
