/*
 * Loads a lookup picker field from layout XML, swapping in a search picker adapter when the
 * overriding tools ask for it. Unlike the plain lookup loader, it picks default actions by the
 * component's actual type during action loading rather than by repeating the check.
 */
package com.telsaria.thesis.gui.components.lookup;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.xml.layout.loaders.LookupPickerFieldLoader;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;

import org.dom4j.Element;

public class ThesisLookupPickerFieldLoader extends LookupPickerFieldLoader {

    protected LookupFieldOverridingTools lookupFieldOverridingTools;

    {
        lookupFieldOverridingTools = AppBeans.get(LookupFieldOverridingTools.class);
    }

    @Override
    public void createComponent() {
        if (lookupFieldOverridingTools.isLookupFieldOverrideBySearchFieldNeeded(getComponentContext(), element)) {
            resultComponent = factory.create(SearchPickerFieldAdapter.class);
            loadId(resultComponent, element);
        } else {
            super.createComponent();
        }
    }

    @Override
    protected void loadActions(ActionsHolder actionsHolder, Element element) {
        // Default actions are added before the parent loads the element's actions.
        if (actionsHolder instanceof SearchPickerFieldAdapter) {
            ((SearchPickerFieldAdapter) (actionsHolder)).addDefaultActions(true);
        }
        super.loadActions(actionsHolder, element);
    }
}
