/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.config;

import org.dom4j.Element;

/** A registered screen: its id, descriptor path and controller class. */
public class WindowInfo {

    private final String id;
    private final String template;
    private final String screenClassName;
    private final Element descriptor;

    public WindowInfo(String id, Element descriptor, String template, String screenClassName) {
        this.id = id;
        this.descriptor = descriptor;
        this.template = template;
        this.screenClassName = screenClassName;
    }

    public String getId() {
        return id;
    }

    public String getTemplate() {
        return template;
    }

    public Class getControllerClass() {
        if (screenClassName == null) {
            return null;
        }
        try {
            return Class.forName(screenClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to load screen class " + screenClassName, e);
        }
    }

    @Override
    public String toString() {
        return "id='" + id + "'" + (template != null ? ", template=" + template : "")
                + (screenClassName != null ? ", class=" + screenClassName : "");
    }
}
