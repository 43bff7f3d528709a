/*
 * Contract for importing entities of a given class from an XML root element.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import org.dom4j.Element;

public interface ImportProcessor<T> {
    void importEntities(Class<T> clazz, Element rootEl);
}
