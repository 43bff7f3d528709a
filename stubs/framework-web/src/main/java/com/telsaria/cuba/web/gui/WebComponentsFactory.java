/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui;

import com.telsaria.cuba.gui.ComponentPalette;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Timer;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;

/** The legacy components factory: makes components through {@link WebUiComponents}. */
public class WebComponentsFactory implements ComponentsFactory {

    protected final WebUiComponents uiComponents = new WebUiComponents();

    public void register(String name, Class<? extends Component> componentClass) {
        uiComponents.register(name, componentClass);
    }

    public void register(ComponentPalette palette) {
        uiComponents.register(palette);
    }

    @Override
    public <T extends Component> T createComponent(String name) {
        return uiComponents().create(name);
    }

    @Override
    public <T extends Component> T createComponent(Class<T> type) {
        return uiComponents().create(type);
    }

    @Override
    public <T extends Component> T create(Class<T> type) {
        return createComponent(type);
    }

    @Override
    public <T extends Component> T create(String name) {
        return createComponent(name);
    }

    @Override
    public Timer createTimer() {
        return createComponent(Timer.NAME);
    }

    /** The application's components (bean "cuba_UiComponents", with its palette) where there is one, else this factory's own. */
    protected com.telsaria.cuba.gui.UiComponents uiComponents() {
        org.springframework.context.ApplicationContext context = com.telsaria.cuba.core.sys.AppContext.getApplicationContext();
        if (context != null && context.containsBean(com.telsaria.cuba.gui.UiComponents.NAME)) {
            return (com.telsaria.cuba.gui.UiComponents) context.getBean(com.telsaria.cuba.gui.UiComponents.NAME);
        }
        return uiComponents;
    }
}
