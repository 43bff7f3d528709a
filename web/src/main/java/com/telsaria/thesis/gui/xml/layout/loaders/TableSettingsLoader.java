/*
 * Builds the settings popup button for a table element, delegating the actual loading to a
 * TableSettingPopupButtonLoader. Nothing is loaded unless the table element has a tableSettings
 * child or a rowsCount child. With only rowsCount, a default tableSettings element with id
 * "tableSettings" is appended to the table element and loaded. createComponent does nothing, and
 * loadComponent does all the work, including a post-init task that hides the button when it has no
 * actions.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.TableSettingsPopupButton;

import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class TableSettingsLoader extends AbstractComponentLoader {
    /**
     * The table's XML element, in which the tableSettings child is looked up.
     */
    private final Element element;
    protected TableSettingPopupButtonLoader loader;

    protected TableSettingsLoader(Element element, TableSettingPopupButtonLoader loader) {
        this.element = element;
        this.loader = loader;
    }

    /**
     * The default element has no actions child, so the popup loader adds no declarative actions
     * for it.
     */
    protected Element getDefaultSettingsElement() {
        Element tableSettingsElement = new DefaultElement("tableSettings");
        tableSettingsElement.addAttribute("id", "tableSettings");
        return tableSettingsElement;
    }

    @Override
    public void createComponent() {

    }

    @Override
    public void loadComponent() {
        Element tableSettingsElement = element.element("tableSettings");
        // With neither child present this call sets no result component.
        if (element.element("rowsCount") == null && tableSettingsElement == null)
            return;

        if (tableSettingsElement == null) {
            //create default tableSettingsElement
            tableSettingsElement = getDefaultSettingsElement();
            // Appended to the table element itself, so later readers of that element see the
            // default settings element.
            element.add(tableSettingsElement);
        }

        //noinspection ConstantConditions
        loader.setElement(tableSettingsElement);

        loader.createComponent();
        loader.loadComponent();

        // The cast requires the delegate to produce a TableSettingsPopupButton.
        TableSettingsPopupButton tableSettings = (TableSettingsPopupButton) loader.getResultComponent();

        // The emptiness check waits until initialization, so actions added after loading can still
        // keep the button visible.
        getComponentContext().addPostInitTask((context, window) -> {
            // make button invisible if it has no actions
            if (tableSettings.getActions().isEmpty()) {
                tableSettings.setVisible(false);
            }
        });

        resultComponent = tableSettings;
    }
}
