/*
 * Parses a screen descriptor with the parent parser, then rewrites the layout attributes. It walks
 * every attribute under the root's layout element recursively. Each value shaped like
 * #property{name} is replaced with the application property of that name.
 */
package com.telsaria.thesis.gui.xml.layout;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.xml.layout.ScreenXmlParser;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Screen XML parser that replaces layout attribute values written as #property{name}
 * with the value of the application property of that name.
 *
 */
public class ThesisScreenXmlParser extends ScreenXmlParser {
    protected static final String PROPERTY_TAG = "#property{";
    /**
     * Used as the start offset of the property name inside the attribute value.
     */
    protected static final int PROPERTY_TAG_LEN = PROPERTY_TAG.length();

    @Override
    public Document parseDescriptor(String template) {
        return replacePropertyParameters(super.parseDescriptor(template));
    }

    private Document replacePropertyParameters(Document document) {
        // Only the layout element's subtree is scanned. A descriptor without a layout element is
        // returned unchanged.
        Element layoutElement = document.getRootElement().element("layout");
        if (layoutElement != null) {
            Dom4j.walkAttributesRecursive(layoutElement, (element, attribute) -> {
                String attributeValue = attribute.getValue();
                if (StringUtils.isNotEmpty(attributeValue)
                        && attributeValue.startsWith(PROPERTY_TAG)
                        && attributeValue.endsWith("}")) {
                    // For "#property{app.width}" the substring runs from index 10 to length minus
                    // 1 and yields "app.width". A value that starts with the tag but lacks the
                    // closing brace is left as it is.
                    String paramKey = attributeValue.substring(PROPERTY_TAG_LEN, attributeValue.length() - 1);
                    String assignedValue = AppContext.getProperty(paramKey);
                    // An undefined property stops parsing with a RuntimeException instead of
                    // leaving the placeholder in the screen.
                    if (assignedValue == null) {
                        throw new RuntimeException("Unable to find value of property: " + paramKey);
                    }
                    attribute.setValue(assignedValue);
                }
            });
        }
        return document;
    }
}
