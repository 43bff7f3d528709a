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

    /** The screen's class, or for a legacy screen the class its descriptor (template) names in its root "class" attribute. */
    public Class getControllerClass() {
        String className = screenClassName != null ? screenClassName : templateControllerClassName();
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unable to load screen class " + className, e);
        }
    }

    private String templateControllerClassName() {
        if (template == null) {
            return null;
        }
        String path = template.startsWith("/") ? template.substring(1) : template;
        try (java.io.InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            return new org.dom4j.io.SAXReader().read(stream).getRootElement().attributeValue("class");
        } catch (java.io.IOException | org.dom4j.DocumentException e) {
            throw new IllegalStateException("Unable to read screen descriptor " + template, e);
        }
    }

    @Override
    public String toString() {
        return "id='" + id + "'" + (template != null ? ", template=" + template : "")
                + (screenClassName != null ? ", class=" + screenClassName : "");
    }
}
