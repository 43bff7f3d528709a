/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.LayoutLoader;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.dom4j.Element;

/** Loads a {@code ButtonsPanel} element: the panel, then each child element as a component in it. */
public class ButtonsPanelLoader extends AbstractComponentLoader<ButtonsPanel> {

    @Inject
    protected BeanLocator beanLocator;

    protected List<ComponentLoader> pendingLoadComponents = new ArrayList<>();

    @Override
    public void createComponent() {
        resultComponent = (ButtonsPanel) factory.createComponent(ButtonsPanel.NAME);
        loadId(resultComponent, element);
        createSubComponents(resultComponent, element);
    }

    protected void createSubComponents(ComponentContainer container, Element containerElement) {
        LayoutLoader loader = getLayoutLoader();
        for (Element subElement : containerElement.elements()) {
            if (!isChildElementIgnored(subElement)) {
                ComponentLoader componentLoader = loader.createComponent(subElement);
                pendingLoadComponents.add(componentLoader);
                container.add(componentLoader.getResultComponent());
            }
        }
    }

    protected boolean isChildElementIgnored(Element subElement) {
        return false;
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);
        loadSubComponents();
    }

    protected void loadSubComponents() {
        for (ComponentLoader componentLoader : pendingLoadComponents) {
            componentLoader.loadComponent();
        }
        pendingLoadComponents.clear();
    }
}
