/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import org.dom4j.Element;

/** Something built from an XML element of a screen descriptor. */
public interface HasXmlDescriptor {

    Element getXmlDescriptor();

    void setXmlDescriptor(Element element);
}
