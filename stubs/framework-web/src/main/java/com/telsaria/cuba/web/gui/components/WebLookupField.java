/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.web.widgets.CubaComboBox;

/** A lookup field over a Vaadin combo box of its options. */
public class WebLookupField<V> extends WebAbstractField<CubaComboBox<V>, V> implements LookupField<V> {

    protected final WebLookupSupport<V> lookup;

    public WebLookupField() {
        component = createComponent();
        lookup = new WebLookupSupport<>(component);
        component.addValueChangeListener(e -> {
            if (e.isUserOriginated()) {
                setValueFromPresentation(e.getValue());
            }
        });
    }

    protected CubaComboBox<V> createComponent() {
        return new CubaComboBox<>();
    }

    @Override
    protected void setValueToPresentation(V value) {
        component.setValue(value);
        // the options datasource's current item follows the chosen option
        if (lookup.optionsDatasource != null && value instanceof com.telsaria.cuba.core.entity.Entity
                && lookup.optionsDatasource.containsItem(((com.telsaria.cuba.core.entity.Entity) value).getId())) {
            lookup.optionsDatasource.setItem((com.telsaria.cuba.core.entity.Entity) value);
        }
    }

    /** The field cleared, the options datasource's current item that was its choice is cleared with it. */
    @Override
    protected void setValueInternal(V value, boolean userOriginated) {
        V oldValue = internalValue;
        super.setValueInternal(value, userOriginated);
        if (value == null && oldValue != null && lookup.optionsDatasource != null
                && oldValue.equals(lookup.optionsDatasource.getItem())) {
            lookup.optionsDatasource.setItem(null);
        }
    }

    @Override
    public void setCaptionMode(CaptionMode captionMode) {
        lookup.setCaptionMode(captionMode);
    }

    @Override
    public String getCaptionProperty() {
        return lookup.captionProperty;
    }

    @Override
    public void setCaptionProperty(String captionProperty) {
        lookup.setCaptionProperty(captionProperty);
    }

    @Override
    public CollectionDatasource getOptionsDatasource() {
        return lookup.optionsDatasource;
    }

    @Override
    public void setOptionsDatasource(CollectionDatasource datasource) {
        lookup.setOptionsDatasource(datasource);
    }

    @Override
    public List getOptionsList() {
        return lookup.optionsList;
    }

    @Override
    public void setOptionsList(List optionsList) {
        lookup.setOptionsList(optionsList);
    }

    @Override
    public Map<String, ?> getOptionsMap() {
        return lookup.optionsMap;
    }

    @Override
    public void setOptionsMap(Map<String, ?> map) {
        lookup.setOptionsMap(map);
    }

    @Override
    public Class<? extends Enum> getOptionsEnum() {
        return lookup.optionsEnum;
    }

    @Override
    public void setOptionsEnum(Class<? extends Enum> optionsEnum) {
        lookup.setOptionsEnum(optionsEnum);
    }

    @Override
    public Options<V> getOptions() {
        return lookup.options;
    }

    @Override
    public void setOptions(Options<V> options) {
        lookup.setOptions(options);
    }

    @Override
    public void setOptionCaptionProvider(Function<? super V, String> captionProvider) {
        lookup.setOptionCaptionProvider(captionProvider);
    }

    @Override
    public Function<? super V, String> getOptionCaptionProvider() {
        return lookup.optionCaptionProvider;
    }

    @Override
    public Object getNullOption() {
        return lookup.nullOption;
    }

    @Override
    public void setNullOption(Object nullOption) {
        lookup.setNullOption(nullOption);
    }

    @Override
    public void setNullOptionVisible(boolean nullOptionVisible) {
        lookup.comboBox.setEmptySelectionAllowed(nullOptionVisible);
    }

    @Override
    public FilterMode getFilterMode() {
        return lookup.filterMode;
    }

    /**
     * The mode is only stored in the support object, and no code in this stub uses it to filter
     * the combo box items. The framework's lookup field does filter typed text by the chosen mode
     * (no filter, starts with, contains).
     */
    @Override
    public void setFilterMode(FilterMode mode) {
        lookup.filterMode = mode;
    }

    @Override
    public void setNewOptionAllowed(boolean newOptionAllowed) {
        lookup.setNewOptionAllowed(newOptionAllowed);
    }

    @Override
    public boolean isTextInputAllowed() {
        return lookup.comboBox.isTextInputAllowed();
    }

    @Override
    public void setTextInputAllowed(boolean textInputAllowed) {
        lookup.comboBox.setTextInputAllowed(textInputAllowed);
    }

    @Override
    public void setNewOptionHandler(Consumer<String> newOptionHandler) {
        lookup.setNewOptionHandler(newOptionHandler);
    }

    @Override
    public String getInputPrompt() {
        return lookup.inputPrompt;
    }

    @Override
    public void setInputPrompt(String inputPrompt) {
        lookup.setInputPrompt(inputPrompt);
    }

    @Override
    public void setPageLength(int pageLength) {
        lookup.comboBox.setPageLength(pageLength);
    }
}
