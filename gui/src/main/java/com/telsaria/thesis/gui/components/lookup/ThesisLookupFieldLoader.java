/*
 * Loads a lookup field from layout XML, building a search picker adapter instead when the
 * overriding tools ask for it for this element. The check is repeated at load time, so it must
 * give the same answer in both phases or the cast to the adapter fails.
 */
package com.telsaria.thesis.gui.components.lookup;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.xml.layout.loaders.LookupFieldLoader;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;

public class ThesisLookupFieldLoader extends LookupFieldLoader {

    protected final LookupFieldOverridingTools lookupFieldOverridingTools;

    {
        lookupFieldOverridingTools = AppBeans.get(LookupFieldOverridingTools.class);
    }

    @Override
    public void createComponent() {
        if(lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(getComponentContext(), element)) {
            resultComponent = factory.create(SearchPickerFieldAdapter.class);
            loadId(resultComponent, element);
        } else {
            super.createComponent();
        }
    }

    @Override
    public void loadComponent() {
        super.loadComponent();
        // Default actions are added after the parent load, to the adapter built in
        // createComponent.
        if(lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(getComponentContext(), element)) {
            SearchPickerFieldAdapter component = factory.create(SearchPickerFieldAdapter.class);
            ((SearchPickerFieldAdapter) resultComponent).addDefaultActions(true);
        }
    }
}
