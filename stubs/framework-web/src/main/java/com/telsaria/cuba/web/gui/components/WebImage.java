/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Image;
import com.telsaria.cuba.gui.components.Resource;
import com.telsaria.cuba.gui.components.ThemeResource;

/** An image over the Vaadin image, showing a resource of the current theme. */
public class WebImage extends WebAbstractComponent<com.vaadin.ui.Image> implements Image {

    public WebImage() {
        component = new com.vaadin.ui.Image();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <R extends Resource> R setSource(Class<R> type) {
        if (type != ThemeResource.class) {
            throw new UnsupportedOperationException("Unsupported image resource " + type.getName());
        }
        return (R) new ThemeResource() {
            protected String path;

            @Override
            public ThemeResource setPath(String path) {
                this.path = path;
                component.setSource(path == null ? null : new com.vaadin.server.ThemeResource(path));
                return this;
            }

            @Override
            public String getPath() {
                return path;
            }
        };
    }
}
