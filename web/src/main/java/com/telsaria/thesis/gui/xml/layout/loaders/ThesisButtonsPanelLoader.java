/*
 * Buttons panel loader that creates its child components itself, so it can record which children
 * came from button elements. After the base loader loads the children, a post-init task per
 * recorded button turns an icon button into an icon-only one: its caption moves into the
 * description and the caption becomes empty.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.LayoutLoader;
import com.telsaria.cuba.gui.xml.layout.loaders.ButtonsPanelLoader;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisButtonsPanelLoader extends ButtonsPanelLoader {

    public static final String NAME = "thesis_buttonsPanel";

    /**
     * Filled in createSubComponents and read in loadSubComponents, so creation must come first.
     */
    private List<Button> pendingLoadButtons = new ArrayList<>();

    @Override
    protected void createSubComponents(@Nonnull ComponentContainer container, Element containerElement) {
        // Prototype layout loader for this context; each child that is not ignored is created,
        // queued in pendingLoadComponents for the base loadSubComponents, and added to the
        // container in XML order.
        LayoutLoader loader = (LayoutLoader) beanLocator.getPrototype("cuba_LayoutLoader", context);
        for (Element subElement : containerElement.elements()) {
            if (!isChildElementIgnored(subElement)) {
                ComponentLoader componentLoader = loader.createComponent(subElement);
                pendingLoadComponents.add(componentLoader);
                Component component = componentLoader.getResultComponent();
                container.add(component);

                if ("button".equals(subElement.getName())) {
                    // Only elements named "button" are recorded; the cast assumes such an element
                    // yields a Button.
                    pendingLoadButtons.add((Button) component);
                }
            }
        }
    }

    @Override
    protected void loadSubComponents() {
        super.loadSubComponents();

        for (Button button : pendingLoadButtons) {
            // icon buttons show their caption as a description instead
            getComponentContext().addPostInitTask((context, window) -> {
                // Example: icon set, caption "Save", description null gives description "Save" and
                // caption ""; caption "" with description "Tip" keeps "Tip"; a button without an
                // icon is left alone.
                if (StringUtils.isNotBlank(button.getIcon())) {
                    if (StringUtils.isNotEmpty(button.getCaption()) || button.getDescription() == null) {
                        button.setDescription(button.getCaption());
                    }
                    // A null caption stays null; any other caption is blanked.
                    if (button.getCaption() != null) {
                        button.setCaption("");
                    }
                }
            });
        }
    }
}
