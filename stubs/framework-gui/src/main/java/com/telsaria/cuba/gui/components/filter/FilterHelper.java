/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.LookupField;

/** Client-side helpers of the generic filter. */
public class FilterHelper {

    public static final String NAME = "cuba_FilterHelper";

    /** Whether the lookup offers "no value". */
    public void setLookupNullSelectionAllowed(LookupField lookupField, boolean value) {
        lookupField.setNullOptionVisible(value);
    }

    /** Row tooltips with where the search term was found: the stand-in's tables draw no tooltips. */
    public void initTableFtsTooltips(ListComponent listComponent, MetaClass metaClass, String searchTerm) {
    }
}
