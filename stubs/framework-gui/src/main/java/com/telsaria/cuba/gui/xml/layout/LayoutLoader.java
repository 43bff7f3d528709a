/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout;

import com.telsaria.cuba.gui.components.Component;

import org.dom4j.Element;

/** Finds and sets up the loader of an XML element by the element's name. */
public class LayoutLoader {

    protected final ComponentLoader.Context context;
    protected final ComponentsFactory factory;
    protected final LayoutLoaderConfig config;
    protected String messagesPack;

    public LayoutLoader(ComponentLoader.Context context, ComponentsFactory factory, LayoutLoaderConfig config) {
        this.context = context;
        this.factory = factory;
        this.config = config;
    }

    public void setMessagesPack(String messagesPack) {
        this.messagesPack = messagesPack;
    }

    /** The loader of the element, registered under the name, ready to create the component. */
    public ComponentLoader getLoader(Element element, String name) {
        Class<? extends ComponentLoader> loaderClass = config == null ? null : config.getLoader(name);
        if (loaderClass == null) {
            throw new IllegalArgumentException("No loader is registered for element " + name);
        }
        try {
            ComponentLoader loader = loaderClass.getDeclaredConstructor().newInstance();
            org.springframework.context.ApplicationContext applicationContext =
                    com.telsaria.cuba.core.sys.AppContext.getApplicationContext();
            if (applicationContext != null) {
                applicationContext.getAutowireCapableBeanFactory().autowireBean(loader);
            }
            loader.setContext(context);
            loader.setFactory(factory);
            loader.setLayoutLoaderConfig(config);
            loader.setElement(element);
            loader.setMessagesPack(messagesPack);
            return loader;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create loader " + loaderClass.getName(), e);
        }
    }

    public ComponentLoader getLoader(Element element) {
        return getLoader(element, element.getName());
    }

    /** Creates the component of the element (not yet loaded). */
    public ComponentLoader createComponent(Element element) {
        ComponentLoader loader = getLoader(element);
        loader.createComponent();
        return loader;
    }

    /** Creates and loads the component of the element. */
    public Component loadComponent(Element element) {
        ComponentLoader loader = createComponent(element);
        loader.loadComponent();
        return loader.getResultComponent();
    }
}
