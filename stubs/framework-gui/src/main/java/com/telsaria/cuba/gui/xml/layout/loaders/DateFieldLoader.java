/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.DateField;

import org.apache.commons.lang3.StringUtils;

/** Loads a {@code dateField} element: the field, its resolution and date format. */
public class DateFieldLoader extends AbstractFieldLoader<DateField> {

    @Override
    public void createComponent() {
        resultComponent = (DateField) factory.createComponent(DateField.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        super.loadComponent();
        String resolution = element.attributeValue("resolution");
        if (StringUtils.isNotEmpty(resolution)) {
            resultComponent.setResolution(DateField.Resolution.valueOf(resolution));
        }
        String dateFormat = element.attributeValue("dateFormat");
        if (StringUtils.isNotEmpty(dateFormat)) {
            resultComponent.setDateFormat(loadResourceString(dateFormat));
        }
    }
}
