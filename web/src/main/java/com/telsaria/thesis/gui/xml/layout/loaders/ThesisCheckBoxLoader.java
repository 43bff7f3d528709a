/*
 * Field loader that creates a component named after its XML element and gives it the
 * "thesis-checkbox" style when the stylename attribute is absent or blank.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.xml.layout.loaders.AbstractFieldLoader;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisCheckBoxLoader extends AbstractFieldLoader {

    protected static final String DEFAULT_STYLE_NAME = "thesis-checkbox";

    protected void loadStyleName(Component component, Element element) {
        String styleName = element.attributeValue("stylename");
        // Replaces rather than adds styles: stylename "big" gives "big", and stylename "  " gives
        // "thesis-checkbox".
        component.setStyleName(StringUtils.defaultIfBlank(styleName, DEFAULT_STYLE_NAME));
    }

    @Override
    public void createComponent() {
        resultComponent = factory.create(element.getName());
        loadId(resultComponent, element);
    }
}
