/*
 * Loads button XML elements into WebButtonsPanelButton instances, reusing ButtonLoader's attribute
 * handling, and turns buttons that have an icon into icon-only buttons whose caption becomes the
 * tooltip description.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.gui.xml.layout.LayoutLoaderConfig;
import com.telsaria.cuba.gui.xml.layout.loaders.ButtonLoader;
import com.telsaria.thesis.web.gui.components.WebButtonsPanelButton;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisButtonsPanelButtonLoader extends ButtonLoader {

    public static final String NAME = "thesis_buttonsPanelButton";

    public ThesisButtonsPanelButtonLoader(ComponentLoader.Context context) {
        super(context);
    }

    public ThesisButtonsPanelButtonLoader(ComponentLoader.Context context, LayoutLoaderConfig config,
                                          ComponentsFactory factory) {
        super(context);
    }

    /**
     * Creates the concrete button directly instead of through the factory, then initComponent
     * reads the element's attributes into it against the given parent.
     */
    public Component loadComponent(ComponentsFactory componentsFactory, Element element, Component parent) {
        WebButtonsPanelButton component = new WebButtonsPanelButton();
        initComponent(component, element, parent);
        return component;
    }

    @Override
    protected void loadIcon(Component.HasIcon component, Element element) {
        // The base loader must run first so that getIcon reflects the element's icon attribute
        // before it is tested.
        super.loadIcon(component, element);

        // buttons with an icon show their caption as a tooltip only
        if (!StringUtils.isBlank(component.getIcon())) {
            // The casts assume the component also implements HasCaption. The caption is read
            // before it is cleared. For example, caption "Save" with an icon and no description
            // ends as description "Save" and caption null.
            String caption = ((Component.HasCaption) component).getCaption();
            // A description already set on the element is kept, and the caption is still cleared.
            if (((Component.HasCaption) component).getDescription() == null) {
                ((Component.HasCaption) component).setDescription(caption);
            }

            ((Component.HasCaption) component).setCaption(null);
        }
    }
}
