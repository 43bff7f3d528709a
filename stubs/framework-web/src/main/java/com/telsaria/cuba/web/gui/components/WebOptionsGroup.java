/* Stand-in for the framework's Vaadin web tier (the options group), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.ValueSource;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Options shown as radio buttons, or check boxes when multi-select, over the Vaadin 7 option group: its items are the
 * option values, captioned by the options map's keys, the caption provider, the caption property or the instance
 * name. A single choice's value is the option; a multi-select's the collection of the options checked.
 */
public class WebOptionsGroup<V> extends WebAbstractField<com.vaadin.v7.ui.OptionGroup, V> implements OptionsGroup<V, V> {

    /** The options and their captions, kept as a lookup field keeps them; the Vaadin items are made here. */
    protected final WebLookupSupport<V> lookup = new WebLookupSupport<V>(null) {
        @Override
        void refreshItems() {
            WebOptionsGroup.this.refreshItems();
        }

        @Override
        void captionsChanged() {
            WebOptionsGroup.this.refreshItems();
        }
    };
    protected OptionsGroup.Orientation orientation = OptionsGroup.Orientation.VERTICAL;

    @SuppressWarnings("unchecked")
    public WebOptionsGroup() {
        component = new com.vaadin.v7.ui.OptionGroup();
        component.setImmediate(true);
        component.addValueChangeListener(e -> {
            Object value = component.getValue();
            setValueFromPresentation((V) (isMultiSelect() ? new LinkedHashSet<>((Collection<?>) value) : value));
        });
    }

    @Override
    protected void setValueToPresentation(V value) {
        if (isMultiSelect()) {
            component.setValue(value == null ? new LinkedHashSet<>() : new LinkedHashSet<>((Collection<?>) value));
        } else {
            component.setValue(value);
        }
        // the options datasource's current item follows the chosen option
        CollectionDatasource optionsDatasource = lookup.optionsDatasource;
        if (optionsDatasource != null && value instanceof Entity && optionsDatasource.containsItem(((Entity) value).getId())) {
            optionsDatasource.setItem((Entity) value);
        }
    }

    /** Bound to an enum property without options, it offers the enum's values. */
    @Override
    protected void valueBindingConnected(ValueSource<V> valueSource) {
        if (lookup.options == null && metaPropertyPath != null && metaPropertyPath.getRange().isEnum()) {
            setOptionsEnum(metaPropertyPath.getRange().asEnumeration().getJavaClass());
        }
    }

    /** The Vaadin items are the options, the value kept where it is still one of them. */
    protected void refreshItems() {
        V value = internalValue;
        updatingInstance = true;
        try {
            component.removeAllItems();
            List<V> items = lookup.options == null ? new ArrayList<>() : lookup.options.getOptions().collect(Collectors.toList());
            for (V item : items) {
                component.addItem(item);
                component.setItemCaption(item, lookup.caption(item));
            }
            setValueToPresentation(value);
        } finally {
            updatingInstance = false;
        }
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
    public void setOptionsDatasource(CollectionDatasource datasource) {
        lookup.setOptionsDatasource(datasource);
    }

    @Override
    public CollectionDatasource getOptionsDatasource() {
        return lookup.optionsDatasource;
    }

    @Override
    public void setOptionsList(List optionsList) {
        lookup.setOptionsList(optionsList);
    }

    @Override
    public List getOptionsList() {
        return lookup.optionsList;
    }

    @Override
    public void setOptionsMap(Map<String, ?> map) {
        lookup.setOptionsMap(map);
    }

    @Override
    public Map<String, ?> getOptionsMap() {
        return lookup.optionsMap;
    }

    @Override
    public void setOptionsEnum(Class<? extends Enum> optionsEnum) {
        lookup.setOptionsEnum(optionsEnum);
    }

    @Override
    public Class<? extends Enum> getOptionsEnum() {
        return lookup.optionsEnum;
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
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        component.setReadOnly(!editable);
    }

    @Override
    public boolean isMultiSelect() {
        return component.isMultiSelect();
    }

    @Override
    public void setMultiSelect(boolean multiselect) {
        component.setMultiSelect(multiselect);
    }

    @Override
    public OptionsGroup.Orientation getOrientation() {
        return orientation;
    }

    /** Horizontal options are laid out in a row (the group's "horizontal" style). */
    @Override
    public void setOrientation(OptionsGroup.Orientation orientation) {
        this.orientation = orientation;
        if (orientation == OptionsGroup.Orientation.HORIZONTAL) {
            component.addStyleName("horizontal");
        } else {
            component.removeStyleName("horizontal");
        }
    }
}
