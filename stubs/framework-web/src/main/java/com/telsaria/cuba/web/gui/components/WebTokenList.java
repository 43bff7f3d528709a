/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A token list over the Vaadin token list: the items of its collection datasource shown as tokens, and a lookup
 * picker whose picked value is added to the datasource.
 */
public class WebTokenList<V extends Entity> extends WebAbstractField<CubaTokenList<V>, Collection<V>>
        implements TokenList<V> {

    protected LookupPickerField<V> lookupPickerField;
    protected Consumer<HasValue.ValueChangeEvent<V>> lookupSelectListener = e -> {
        V picked = e.getValue();
        if (picked != null) {
            addItem(picked);
            lookupPickerField.setValue(null);
        }
    };
    protected CaptionMode captionMode = CaptionMode.ITEM;
    protected String captionProperty;
    protected boolean lookup;
    protected String lookupScreen;
    protected boolean simple;
    protected boolean inline;
    protected ItemChangeHandler itemChangeHandler;
    protected Function<Object, String> tokenStyleGenerator;

    public WebTokenList() {
        component = new CubaTokenList<>(this);
        lookupPickerField = new WebLookupPickerField<>();
        lookupPickerField.addValueChangeListener(lookupSelectListener);
        component.refreshComponent();
    }

    @SuppressWarnings("unchecked")
    protected void addItem(V item) {
        if (itemChangeHandler != null) {
            itemChangeHandler.addItem(item);
        } else if (datasource != null && !((CollectionDatasource) datasource).containsItem(item.getId())) {
            ((CollectionDatasource) datasource).addItem(item);
        }
        refreshValue();
    }

    @SuppressWarnings("unchecked")
    protected void removeItem(V item) {
        if (itemChangeHandler != null) {
            itemChangeHandler.removeItem(item);
        } else if (datasource != null) {
            ((CollectionDatasource) datasource).removeItem(item);
        }
        refreshValue();
    }

    @SuppressWarnings("unchecked")
    protected void refreshValue() {
        Collection<V> items = datasource == null ? new ArrayList<>()
                : new ArrayList<>(((CollectionDatasource) datasource).getItems());
        setValueInternal(items, true);
    }

    protected String getItemCaption(V item) {
        if (captionMode == CaptionMode.PROPERTY && captionProperty != null) {
            Object caption = item.getValueEx(captionProperty);
            return caption == null ? "" : caption.toString();
        }
        return item.getInstanceName();
    }

    protected String getTokenStyle(V item) {
        return tokenStyleGenerator == null ? null : tokenStyleGenerator.apply(item);
    }

    @Override
    protected void setValueToPresentation(Collection<V> value) {
        component.refreshComponent();
    }

    @Override
    public CollectionDatasource getDatasource() {
        return (CollectionDatasource) datasource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDatasource(CollectionDatasource datasource) {
        this.datasource = datasource;
        if (datasource != null) {
            datasource.addCollectionChangeListener(e -> refreshValue());
        }
        refreshValue();
    }

    @Override
    public CollectionDatasource getOptionsDatasource() {
        return lookupPickerField.getOptionsDatasource();
    }

    @Override
    public void setOptionsDatasource(CollectionDatasource datasource) {
        lookupPickerField.setOptionsDatasource(datasource);
    }

    @Override
    public void setOptionsMap(Map<String, ?> map) {
        lookupPickerField.setOptionsMap(map);
    }

    @Override
    public String getCaptionProperty() {
        return captionProperty;
    }

    @Override
    public void setCaptionProperty(String captionProperty) {
        this.captionProperty = captionProperty;
        lookupPickerField.setCaptionProperty(captionProperty);
        component.refreshComponent();
    }

    @Override
    public void setCaptionMode(CaptionMode captionMode) {
        this.captionMode = captionMode;
        lookupPickerField.setCaptionMode(captionMode);
        component.refreshComponent();
    }

    @Override
    public boolean isLookup() {
        return lookup;
    }

    @Override
    public void setLookup(boolean lookup) {
        this.lookup = lookup;
        if (lookup && lookupPickerField.getAction(LookupPickerField.LookupAction.NAME) == null) {
            lookupPickerField.addLookupAction();
        } else if (!lookup) {
            lookupPickerField.removeAction(LookupPickerField.LookupAction.NAME);
        }
    }

    @Override
    public String getLookupScreen() {
        return lookupScreen;
    }

    @Override
    public void setLookupScreen(String lookupScreen) {
        this.lookupScreen = lookupScreen;
        LookupPickerField.LookupAction action =
                (LookupPickerField.LookupAction) lookupPickerField.getAction(LookupPickerField.LookupAction.NAME);
        if (action != null) {
            action.setLookupScreen(lookupScreen);
        }
    }

    @Override
    public boolean isSimple() {
        return simple;
    }

    @Override
    public void setSimple(boolean simple) {
        // This stub only stores the flag and nothing here reads it, so the lookup picker is shown
        // and behaves the same either way. In the framework's simple mode, the token list hides
        // the lookup field and adds items through an Add button instead.
        this.simple = simple;
    }

    @Override
    public boolean isInline() {
        return inline;
    }

    @Override
    public void setInline(boolean inline) {
        this.inline = inline;
        if (inline) {
            component.addStyleName("inline");
        } else {
            component.removeStyleName("inline");
        }
    }

    @Override
    public void setItemChangeHandler(ItemChangeHandler handler) {
        this.itemChangeHandler = handler;
    }

    @Override
    public void setTokenStyleGenerator(Function<Object, String> tokenStyleGenerator) {
        this.tokenStyleGenerator = tokenStyleGenerator;
        component.refreshComponent();
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        component.refreshComponent();
    }

    protected com.telsaria.cuba.gui.WindowManager.OpenType lookupOpenMode;
    protected String addButtonCaption;
    protected boolean multiSelect;

    @Override
    public void setLookupOpenMode(com.telsaria.cuba.gui.WindowManager.OpenType lookupOpenMode) {
        this.lookupOpenMode = lookupOpenMode;
        applyLookupSettings();
    }

    @Override
    public void setAddButtonCaption(String caption) {
        this.addButtonCaption = caption;
        applyLookupSettings();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setMultiSelect(boolean multiselect) {
        this.multiSelect = multiselect;
        if (multiselect && lookupPickerField.getAction(LookupPickerField.LookupAction.NAME) != null) {
            lookupPickerField.removeAction(LookupPickerField.LookupAction.NAME);
            LookupPickerField.LookupAction action = new LookupPickerField.LookupAction(lookupPickerField) {
                @Override
                public void afterSelect(Collection items) {
                    for (Object item : items) {
                        addItem((V) item);
                    }
                }
            };
            action.setLookupScreen(lookupScreen);
            lookupPickerField.addAction(action);
        }
        applyLookupSettings();
    }

    /** Puts the open mode, caption and multi-selection into the lookup action, where there is one. */
    protected void applyLookupSettings() {
        LookupPickerField.LookupAction action =
                (LookupPickerField.LookupAction) lookupPickerField.getAction(LookupPickerField.LookupAction.NAME);
        if (action == null) {
            return;
        }
        if (lookupOpenMode != null) {
            action.setLookupScreenOpenType(lookupOpenMode);
        }
        if (addButtonCaption != null) {
            action.setCaption(addButtonCaption);
        }
        Map<String, Object> params = action.getLookupScreenParams() == null
                ? new java.util.HashMap<>() : new java.util.HashMap<>(action.getLookupScreenParams());
        com.telsaria.cuba.gui.WindowParams.MULTI_SELECT.set(params, multiSelect);
        action.setLookupScreenParams(params);
    }
}
