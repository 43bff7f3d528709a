/* Stand-in for the framework's Vaadin web tier (the options group), written from the project's callers; not the maker's
   code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.options.DatasourceOptions;
import com.telsaria.cuba.gui.components.data.options.ListOptions;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.ArrayList;
import java.util.Arrays;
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

    protected CaptionMode captionMode = CaptionMode.ITEM;
    protected String captionProperty;
    protected Options<V> options;
    protected CollectionDatasource optionsDatasource;
    protected List optionsList;
    protected Map<String, ?> optionsMap;
    protected Class<? extends Enum> optionsEnum;
    protected Function<? super V, String> optionCaptionProvider;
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
        if (optionsDatasource != null && value instanceof Entity && optionsDatasource.containsItem(((Entity) value).getId())) {
            optionsDatasource.setItem((Entity) value);
        }
    }

    protected String caption(Object item) {
        if (optionCaptionProvider != null) {
            @SuppressWarnings("unchecked")
            String caption = ((Function<Object, String>) optionCaptionProvider).apply(item);
            return caption;
        }
        if (optionsMap != null) {
            for (Map.Entry<String, ?> entry : optionsMap.entrySet()) {
                if (item.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        if (item instanceof Instance) {
            if (captionMode == CaptionMode.PROPERTY && captionProperty != null) {
                Object value = ((Instance) item).getValueEx(captionProperty);
                return value == null ? "" : value.toString();
            }
            return ((Instance) item).getInstanceName();
        }
        if (item instanceof Enum) {
            return AppBeans.<Messages>get(Messages.NAME).getMessage((Enum) item);
        }
        return item.toString();
    }

    /** The Vaadin items are the options, the value kept where it is still one of them. */
    protected void refreshItems() {
        V value = internalValue;
        updatingInstance = true;
        try {
            component.removeAllItems();
            List<V> items = options == null ? new ArrayList<>() : options.getOptions().collect(Collectors.toList());
            for (V item : items) {
                component.addItem(item);
                component.setItemCaption(item, caption(item));
            }
            setValueToPresentation(value);
        } finally {
            updatingInstance = false;
        }
    }

    @Override
    public Options<V> getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptions(Options<V> options) {
        this.options = options;
        if (options instanceof DatasourceOptions) {
            optionsDatasource = ((DatasourceOptions) options).getDatasource();
            optionsDatasource.addCollectionChangeListener(e -> refreshItems());
        }
        refreshItems();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptionsDatasource(CollectionDatasource datasource) {
        setOptions(datasource == null ? null : new DatasourceOptions(datasource));
        optionsDatasource = datasource;
    }

    @Override
    public CollectionDatasource getOptionsDatasource() {
        return optionsDatasource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptionsList(List optionsList) {
        this.optionsList = optionsList;
        setOptions(optionsList == null ? null : new ListOptions<>(optionsList));
    }

    @Override
    public List getOptionsList() {
        return optionsList;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptionsMap(Map<String, ?> map) {
        this.optionsMap = map;
        setOptions(map == null ? null : new ListOptions<>(new ArrayList<>((Collection<V>) map.values())));
    }

    @Override
    public Map<String, ?> getOptionsMap() {
        return optionsMap;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setOptionsEnum(Class<? extends Enum> optionsEnum) {
        this.optionsEnum = optionsEnum;
        setOptions(optionsEnum == null ? null : new ListOptions<>((List<V>) Arrays.asList(optionsEnum.getEnumConstants())));
    }

    @Override
    public Class<? extends Enum> getOptionsEnum() {
        return optionsEnum;
    }

    @Override
    public void setOptionCaptionProvider(Function<? super V, String> captionProvider) {
        this.optionCaptionProvider = captionProvider;
        refreshItems();
    }

    @Override
    public Function<? super V, String> getOptionCaptionProvider() {
        return optionCaptionProvider;
    }

    @Override
    public void setCaptionMode(CaptionMode captionMode) {
        this.captionMode = captionMode;
        refreshItems();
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
        refreshItems();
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
