/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.xml.layout.LayoutLoader;

import org.dom4j.Element;

/** Loads a {@code tabSheet} element: each {@code tab} child is a tab whose content is a box of the tab's components. */
public class TabSheetLoader extends AbstractComponentLoader<TabSheet> {

    @Override
    public void createComponent() {
        resultComponent = (TabSheet) factory.createComponent(TabSheet.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);
        LayoutLoader layoutLoader = getLayoutLoader();
        for (Element tabElement : element.elements("tab")) {
            String name = tabElement.attributeValue("id");
            VBoxLayout content = (VBoxLayout) factory.createComponent(VBoxLayout.NAME);
            content.setId(name);
            for (Element childElement : tabElement.elements()) {
                Component child = layoutLoader.loadComponent(childElement);
                content.add(child);
            }
            TabSheet.Tab tab = resultComponent.addTab(name, content);
            String caption = tabElement.attributeValue("caption");
            if (caption != null) {
                tab.setCaption(loadResourceString(caption));
            }
            String enable = tabElement.attributeValue("enable");
            if (enable != null) {
                tab.setEnabled(Boolean.parseBoolean(enable));
            }
            String visible = tabElement.attributeValue("visible");
            if (visible != null) {
                tab.setVisible(Boolean.parseBoolean(visible));
            }
        }
    }
}
