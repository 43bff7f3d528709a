/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;

import org.dom4j.Element;

/** Loads a {@code Button} element. */
public class ButtonLoader extends AbstractComponentLoader<Button> {

    public ButtonLoader() {
    }

    public ButtonLoader(ComponentLoader.Context context) {
        this.context = context;
    }

    @Override
    public void createComponent() {
        resultComponent = (Button) factory.createComponent(Button.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
    }

    /** Loads the element into a button made elsewhere, placed under the parent. */
    protected void initComponent(Button component, Element element, Component parent) {
        this.element = element;
        this.resultComponent = component;
        loadId(component, element);
        loadComponent();
        component.setParent(parent);
    }
}
