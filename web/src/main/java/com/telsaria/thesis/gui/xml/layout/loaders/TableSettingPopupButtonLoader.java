/*
 * Loads a table settings popup button from XML: it creates the "tableSettings" component, then
 * walks the children of its actions element in document order. Action elements become declarative
 * actions; separator and label elements are honoured only when the holder is a
 * TableSettingsPopupButton, and every label is built by one shared LabelLoader.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.xml.layout.loaders.LabelLoader;
import com.telsaria.cuba.gui.xml.layout.loaders.PopupButtonLoader;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;

import org.dom4j.Element;

public class TableSettingPopupButtonLoader extends PopupButtonLoader {

    @Override
    public void createComponent() {
        // The cast requires the factory to return a TableSettingsPopupButton for "tableSettings".
        resultComponent = (TableSettingsPopupButton) factory.create("tableSettings");
        loadId(resultComponent, element);
        createContent();
    }

    @Override
    protected void loadActions(ActionsHolder actionsHolder, Element element) {
        // Without an actions element nothing is added, and the base loader's action loading does
        // not run either.
        Element actionsEl = element.element("actions");
        if (actionsEl == null)
            return;

        // One LabelLoader serves every label element; context, factory and messages pack are set
        // once here.
        LabelLoader loader = new LabelLoader();
        loader.setContext(context);
        loader.setFactory(factory);
        loader.setMessagesPack(messagesPack);

        // Document order is kept, so separators and labels land between actions as written;
        // elements with other names are ignored.
        for (Element actionEl : Dom4j.elements(actionsEl)) {
            if ("action".equals(actionEl.getName())) {
                actionsHolder.addAction(loadDeclarativeAction(actionsHolder, actionEl));
            } else if ("separator".equals(actionEl.getName()) && actionsHolder instanceof TableSettingsPopupButton) {
                ((TableSettingsPopupButton) actionsHolder).addSeparator();
            } else if ("label".equals(actionEl.getName()) && actionsHolder instanceof TableSettingsPopupButton) {
                // The element is set before createComponent and loadComponent so each call pair
                // works on the current label element.
                loader.setElement(actionEl);
                loader.createComponent();
                loader.loadComponent();
                ((TableSettingsPopupButton) actionsHolder).addLabel(loader.getResultComponent());
            }
        }
    }
}
