package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.DateFieldLoader;
import com.telsaria.thesis.web.gui.components.ThesisWebDateField;

import org.apache.commons.lang.StringUtils;

/**
 * Date field loader that also reads "useWorkTime": a date picked without a time then takes the end of
 * that working day.
 */
public class ThesisDateFieldLoader extends DateFieldLoader {

    @Override
    public void loadComponent() {
        super.loadComponent();

        String useWorkTime = element.attributeValue("useWorkTime");
        if (StringUtils.isNotEmpty(useWorkTime) && resultComponent instanceof ThesisWebDateField) {
            ((ThesisWebDateField) resultComponent).setUseWorkTime(Boolean.parseBoolean(useWorkTime));
        }
    }
}
