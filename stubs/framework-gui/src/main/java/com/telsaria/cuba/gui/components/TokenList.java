/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.Collection;

/** A list of entities shown as tokens, with a lookup to add and buttons to remove. */
public interface TokenList<V extends Entity> extends Field<Collection<V>>, Component.BelongToFrame {

    String NAME = "tokenList";

    CollectionDatasource getDatasource();

    void setDatasource(CollectionDatasource datasource);

    CollectionDatasource getOptionsDatasource();

    void setOptionsDatasource(CollectionDatasource datasource);

    String getCaptionProperty();

    void setCaptionProperty(String captionProperty);

    void setCaptionMode(CaptionMode captionMode);

    boolean isLookup();

    void setLookup(boolean lookup);

    String getLookupScreen();

    void setLookupScreen(String lookupScreen);

    boolean isSimple();

    void setSimple(boolean simple);

    boolean isInline();

    void setInline(boolean inline);

    void setItemChangeHandler(ItemChangeHandler handler);

    void setOptionsMap(java.util.Map<String, ?> map);

    void setTokenStyleGenerator(java.util.function.Function<Object, String> tokenStyleGenerator);

    interface ItemChangeHandler {
        void addItem(Object item);

        void removeItem(Object item);
    }

    /** How the lookup screen opens. */
    void setLookupOpenMode(com.telsaria.cuba.gui.WindowManager.OpenType lookupOpenMode);

    /** The caption of the button that opens the lookup screen. */
    void setAddButtonCaption(String caption);

    /** Whether several items can be picked in the lookup screen at once (all are added). */
    void setMultiSelect(boolean multiselect);
}
