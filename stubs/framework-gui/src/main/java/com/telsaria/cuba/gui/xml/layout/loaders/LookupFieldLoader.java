/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.LookupField;

/** Loads a {@code LookupField} element. */
public class LookupFieldLoader extends AbstractFieldLoader<LookupField> {

    @Override
    public void createComponent() {
        resultComponent = (LookupField) factory.createComponent(LookupField.NAME);
        loadId(resultComponent, element);
    }

}
