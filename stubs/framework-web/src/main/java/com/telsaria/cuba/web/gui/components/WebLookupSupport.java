/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.components.data.options.DatasourceOptions;
import com.telsaria.cuba.gui.components.data.options.ListOptions;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.widgets.CubaComboBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The options of a lookup (list, map, enum, datasource), shown as the items of a Vaadin combo box. */
class WebLookupSupport<V> {

    protected final CubaComboBox<V> comboBox;
    protected CaptionMode captionMode = CaptionMode.ITEM;
    protected String captionProperty;
    protected Options<V> options;
    protected CollectionDatasource optionsDatasource;
    protected List optionsList;
    protected Map<String, ?> optionsMap;
    protected Class<? extends Enum> optionsEnum;
    protected Function<? super V, String> optionCaptionProvider;
    protected Object nullOption;
    /**
     * The filter mode is only kept here: no code in this stub passes it to the combo box. The
     * framework's lookup filters the offered items by this mode as the user types.
     */
    protected LookupField.FilterMode filterMode = LookupField.FilterMode.CONTAINS;
    protected boolean newOptionAllowed;
    protected Consumer<String> newOptionHandler;
    protected String inputPrompt;

    /** Over a combo box, or none where the component shows the items itself (the options group). */
    WebLookupSupport(CubaComboBox<V> comboBox) {
        this.comboBox = comboBox;
        if (comboBox != null) {
            comboBox.setItemCaptionGenerator(this::caption);
        }
    }

    /** The captions of the items are to be made again. */
    void captionsChanged() {
        comboBox.setItemCaptionGenerator(this::caption);
    }

    String caption(V item) {
        if (item == null) {
            return "";
        }
        if (optionCaptionProvider != null) {
            return optionCaptionProvider.apply(item);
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
            // an enum value by its caption in the enum's message pack
            return com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(
                    com.telsaria.cuba.core.global.Messages.NAME).getMessage((Enum) item);
        }
        return item.toString();
    }

    @SuppressWarnings("unchecked")
    void setOptions(Options<V> options) {
        this.options = options;
        if (options instanceof DatasourceOptions) {
            optionsDatasource = ((DatasourceOptions) options).getDatasource();
            optionsDatasource.addCollectionChangeListener(e -> refreshItems());
        }
        refreshItems();
    }

    void refreshItems() {
        V value = comboBox.getValue();
        List<V> items = options == null ? new ArrayList<>() : options.getOptions().collect(Collectors.toList());
        comboBox.setItems(items);
        comboBox.setItemCaptionGenerator(this::caption);
        if (value != null && items.contains(value)) {
            comboBox.setValue(value);
        }
    }

    @SuppressWarnings("unchecked")
    void setOptionsDatasource(CollectionDatasource datasource) {
        setOptions(datasource == null ? null : new DatasourceOptions(datasource));
        optionsDatasource = datasource;
    }

    @SuppressWarnings("unchecked")
    void setOptionsList(List list) {
        optionsList = list;
        setOptions(list == null ? null : new ListOptions<>(list));
    }

    @SuppressWarnings("unchecked")
    void setOptionsMap(Map<String, ?> map) {
        optionsMap = map;
        setOptions(map == null ? null : new ListOptions<>(new ArrayList<>((java.util.Collection<V>) map.values())));
    }

    @SuppressWarnings("unchecked")
    void setOptionsEnum(Class<? extends Enum> optionsEnum) {
        this.optionsEnum = optionsEnum;
        setOptions(optionsEnum == null ? null
                : new ListOptions<>((List<V>) Arrays.asList(optionsEnum.getEnumConstants())));
    }

    void setOptionCaptionProvider(Function<? super V, String> provider) {
        this.optionCaptionProvider = provider;
        captionsChanged();
    }

    void setCaptionMode(CaptionMode captionMode) {
        this.captionMode = captionMode;
        captionsChanged();
    }

    void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
        if (captionProperty != null) {
            captionMode = CaptionMode.PROPERTY;
        }
        captionsChanged();
    }

    void setNullOption(Object nullOption) {
        this.nullOption = nullOption;
        comboBox.setEmptySelectionCaption(nullOption == null ? "" : String.valueOf(nullOption));
    }

    void setNewOptionAllowed(boolean allowed) {
        this.newOptionAllowed = allowed;
        comboBox.setNewItemProvider(allowed ? text -> {
            if (newOptionHandler != null) {
                newOptionHandler.accept(text);
            }
            return java.util.Optional.empty();
        } : null);
    }

    void setNewOptionHandler(Consumer<String> handler) {
        this.newOptionHandler = handler;
        if (handler != null) {
            setNewOptionAllowed(true);
        }
    }

    void setInputPrompt(String inputPrompt) {
        this.inputPrompt = inputPrompt;
        comboBox.setPlaceholder(inputPrompt);
    }
}
