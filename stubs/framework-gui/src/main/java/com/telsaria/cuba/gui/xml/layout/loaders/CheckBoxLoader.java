/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.CheckBox;

/** Loads a {@code CheckBox} element. */
public class CheckBoxLoader extends AbstractFieldLoader<CheckBox> {

    @Override
    public void createComponent() {
        resultComponent = (CheckBox) factory.createComponent(CheckBox.NAME);
        loadId(resultComponent, element);
    }

}
