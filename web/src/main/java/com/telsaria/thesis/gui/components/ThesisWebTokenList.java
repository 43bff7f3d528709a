/*
 * Web token list that, whenever its options datasource is set, may swap its inner lookup picker
 * for a search picker before the parent class handles that datasource.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.CubaTokenList;
import com.telsaria.cuba.web.gui.components.WebTokenList;

public class ThesisWebTokenList<V extends Entity> extends WebTokenList<V> {

    @Override
    public void setOptionsDatasource(CollectionDatasource datasource) {
        // Replacement comes before the parent call, so by the time the parent handles the
        // datasource, lookupPickerField already refers to the field that will be used.
        replaceLookupFieldIfNeeded(datasource);
        super.setOptionsDatasource(datasource);
    }

    // Swaps the lookup picker for a search picker when the options entity requires it
    protected void replaceLookupFieldIfNeeded(CollectionDatasource datasource) {
        LookupFieldOverridingTools lookupFieldOverridingTools = AppBeans.get("ts_lookupFieldOverridingTools");
        // Both checks must pass: the options entity must need a search field and the datasource
        // must suit the override; otherwise the existing picker stays.
        boolean substituteNeeded = lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(datasource.getMetaClass())
                && lookupFieldOverridingTools.isOptionsDataSourceSuitableForFieldOverriding(datasource);
        if (substituteNeeded) {
            UiComponents uiComponents = AppBeans.get(UiComponents.class);
            LookupPickerField<V> newField = (LookupPickerField<V>) uiComponents.create("searchPickerAdapter");
            // The select listener is moved from the old field to the new one so selection keeps
            // being handled; when there is no listener, nothing is moved.
            if (lookupSelectListener != null) {
                newField.addValueChangeListener(lookupSelectListener);
                lookupPickerField.removeValueChangeListener(lookupSelectListener);
            }
            // After the swap, the underlying token list widget is asked to refresh its component.
            lookupPickerField = newField;
            ((CubaTokenList) component).refreshComponent();
        }
    }

    /**
     * Returns the current picker, which is the search picker once a swap has happened.
     */
    public LookupPickerField<V> getLookupPickerField() {
        return lookupPickerField;
    }
}
