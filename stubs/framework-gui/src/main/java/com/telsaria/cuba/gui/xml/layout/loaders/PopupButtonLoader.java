/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.PopupButton;

/** Loads a {@code PopupButton} element. */
public class PopupButtonLoader extends AbstractComponentLoader<PopupButton> {

    @Override
    public void createComponent() {
        resultComponent = (PopupButton) factory.createComponent(PopupButton.NAME);
        loadId(resultComponent, element);
    }

    /** Creates the popup content the element's {@code <popup>} child describes (its first element). */
    protected void createContent() {
        org.dom4j.Element popup = element.element("popup");
        if (popup != null && !popup.elements().isEmpty()) {
            com.telsaria.cuba.gui.components.Component content =
                    getLayoutLoader().loadComponent(popup.elements().get(0));
            resultComponent.setPopupContent(content);
        }
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        loadActions(resultComponent, element);
    }
}
