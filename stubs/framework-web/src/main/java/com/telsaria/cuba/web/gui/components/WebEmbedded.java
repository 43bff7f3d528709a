/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Embedded;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.StreamResource;

import java.io.InputStream;
import java.net.URL;

/** An embedded image, object or page over the Vaadin embedded component. */
public class WebEmbedded extends WebAbstractComponent<com.vaadin.ui.Embedded> implements Embedded {

    protected Type type = Type.OBJECT;

    public WebEmbedded() {
        component = new com.vaadin.ui.Embedded();
    }

    @Override
    public void setSource(URL src) {
        component.setSource(src == null ? null : new ExternalResource(src));
    }

    /** A full URL ("http://...") is shown as such; any other source is resolved as an icon (a theme path, "file:"). */
    @Override
    public void setSource(String src) {
        if (src != null && src.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            component.setSource(new ExternalResource(src));
        } else {
            component.setSource(src == null ? null : getIconResource(src));
        }
    }

    @Override
    public void setSource(String fileName, InputStream src) {
        component.setSource(new StreamResource(() -> src, fileName));
    }

    @Override
    public void setSource(String fileName, ExportDataProvider dataProvider) {
        component.setSource(new StreamResource(dataProvider::provide, fileName));
    }

    @Override
    public void addParameter(String name, String value) {
        component.setParameter(name, value);
    }

    @Override
    public void removeParameter(String name) {
        component.removeParameter(name);
    }

    @Override
    public void setMIMEType(String mt) {
        component.setMimeType(mt);
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
        component.setType(type == Type.IMAGE ? com.vaadin.ui.Embedded.TYPE_IMAGE
                : type == Type.BROWSER ? com.vaadin.ui.Embedded.TYPE_BROWSER : com.vaadin.ui.Embedded.TYPE_OBJECT);
    }
}
