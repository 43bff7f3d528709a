/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Resources;

import java.io.InputStream;

import org.dom4j.Document;

/** Reads a screen descriptor from the resources. */
public class ScreenXmlParser {

    public static final String NAME = "cuba_ScreenXmlParser";

    public Document parseDescriptor(String template) {
        Resources resources = AppBeans.get(Resources.NAME);
        try (InputStream stream = resources.getResourceAsStream(template)) {
            if (stream == null) {
                throw new IllegalArgumentException("Screen descriptor " + template + " is not found");
            }
            return Dom4j.readDocument(stream);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Unable to read screen descriptor " + template, e);
        }
    }

    public Document parseDescriptor(InputStream stream) {
        return Dom4j.readDocument(stream);
    }
}
