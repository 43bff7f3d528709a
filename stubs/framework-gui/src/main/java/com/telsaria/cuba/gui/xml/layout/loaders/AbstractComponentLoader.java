/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.actions.BaseAction;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.xml.layout.ComponentLoader;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.gui.xml.layout.LayoutLoaderConfig;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/** Base of the component loaders: reads the attributes every component has. */
public abstract class AbstractComponentLoader<T extends Component> implements ComponentLoader<T> {

    protected Context context;
    protected ComponentsFactory factory;
    protected LayoutLoaderConfig layoutLoaderConfig;
    protected Element element;
    protected String messagesPack;
    protected T resultComponent;
    protected com.telsaria.cuba.core.global.BeanLocator beanLocator = AppBeans.get(com.telsaria.cuba.core.global.BeanLocator.NAME);

    protected Messages messages() {
        return AppBeans.get(Messages.NAME);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public ComponentContext getComponentContext() {
        return (ComponentContext) context;
    }

    @Override
    public ComponentsFactory getFactory() {
        return factory;
    }

    @Override
    public void setFactory(ComponentsFactory factory) {
        this.factory = factory;
    }

    @Override
    public void setLayoutLoaderConfig(LayoutLoaderConfig config) {
        this.layoutLoaderConfig = config;
    }

    @Override
    public Element getElement() {
        return element;
    }

    @Override
    public void setElement(Element element) {
        this.element = element;
    }

    @Override
    public String getMessagesPack() {
        return messagesPack;
    }

    @Override
    public void setMessagesPack(String name) {
        this.messagesPack = name;
    }

    @Override
    public T getResultComponent() {
        return resultComponent;
    }

    /** A "msg://key" or "msg://pack/key" reference resolved to its message; other text as is. */
    protected String loadResourceString(String caption) {
        if (caption == null || !caption.startsWith("msg://")) {
            return caption;
        }
        String ref = caption.substring("msg://".length());
        int slash = ref.lastIndexOf('/');
        if (slash > 0) {
            return messages().getMessage(ref.substring(0, slash), ref.substring(slash + 1));
        }
        return messages().getMessage(messagesPack, ref);
    }

    protected void loadId(Component component, Element element) {
        String id = element.attributeValue("id");
        if (StringUtils.isNotEmpty(id)) {
            component.setId(id);
        }
    }

    protected void loadVisible(Component component, Element element) {
        String visible = element.attributeValue("visible");
        if (StringUtils.isNotEmpty(visible)) {
            component.setVisible(Boolean.parseBoolean(visible));
        }
    }

    protected void loadEnable(Component component, Element element) {
        String enable = element.attributeValue("enable");
        if (StringUtils.isNotEmpty(enable)) {
            component.setEnabled(Boolean.parseBoolean(enable));
        }
    }

    protected void loadEditable(Component.Editable component, Element element) {
        String editable = element.attributeValue("editable");
        if (StringUtils.isNotEmpty(editable)) {
            component.setEditable(Boolean.parseBoolean(editable));
        }
    }

    protected void loadStyleName(Component component, Element element) {
        String styleName = element.attributeValue("stylename");
        if (StringUtils.isNotEmpty(styleName)) {
            component.setStyleName(styleName);
        }
    }

    protected void loadCaption(Component.HasCaption component, Element element) {
        String caption = element.attributeValue("caption");
        if (caption != null) {
            component.setCaption(loadResourceString(caption));
        }
    }

    protected void loadDescription(Component.HasCaption component, Element element) {
        String description = element.attributeValue("description");
        if (description != null) {
            component.setDescription(loadResourceString(description));
        }
    }

    protected void loadIcon(Component.HasIcon component, Element element) {
        String icon = element.attributeValue("icon");
        if (StringUtils.isNotEmpty(icon)) {
            component.setIcon(icon);
        }
    }

    protected void loadWidth(Component component, Element element) {
        String width = element.attributeValue("width");
        if (StringUtils.isNotEmpty(width)) {
            component.setWidth(width);
        }
    }

    protected void loadHeight(Component component, Element element) {
        String height = element.attributeValue("height");
        if (StringUtils.isNotEmpty(height)) {
            component.setHeight(height);
        }
    }

    protected void loadAlign(Component component, Element element) {
        String align = element.attributeValue("align");
        if (StringUtils.isNotEmpty(align)) {
            component.setAlignment(Component.Alignment.valueOf(align));
        }
    }

    protected void loadRequired(Field component, Element element) {
        String required = element.attributeValue("required");
        if (StringUtils.isNotEmpty(required)) {
            component.setRequired(Boolean.parseBoolean(required));
        }
        String requiredMessage = element.attributeValue("requiredMessage");
        if (requiredMessage != null) {
            component.setRequiredMessage(loadResourceString(requiredMessage));
        }
    }

    /** Reads the datasource and property a component is bound to. */
    protected Datasource loadDatasource(Element element) {
        String datasource = element.attributeValue("datasource");
        // A datasource name that the context does not hold gives null here, while the framework
        // loader throws for it.
        if (StringUtils.isEmpty(datasource) || getComponentContext() == null) {
            return null;
        }
        DsContext dsContext = getComponentContext().getDsContext();
        return dsContext == null ? null : dsContext.get(datasource);
    }

    protected void loadActions(ActionsHolder actionsHolder, Element element) {
        Element actionsEl = element.element("actions");
        if (actionsEl == null) {
            return;
        }
        for (Element actionEl : actionsEl.elements("action")) {
            Action action = loadDeclarativeAction(actionsHolder, actionEl);
            if (action != null) {
                actionsHolder.addAction(action);
            }
        }
    }

    protected Action loadDeclarativeAction(ActionsHolder actionsHolder, Element element) {
        String id = element.attributeValue("id");
        // An action element with no id is skipped here, while the framework loader throws for it.
        if (id == null) {
            return null;
        }
        // The invoke attribute is ignored, and a plain BaseAction is always built; the framework
        // builds a DeclarativeAction that calls the named controller method.
        BaseAction action = new BaseAction(id);
        String caption = element.attributeValue("caption");
        if (caption != null) {
            action.setCaption(loadResourceString(caption));
        }
        String icon = element.attributeValue("icon");
        if (icon != null) {
            action.setIcon(icon);
        }
        String shortcut = element.attributeValue("shortcut");
        if (StringUtils.isNotEmpty(shortcut)) {
            action.setShortcut(shortcut);
        }
        String enable = element.attributeValue("enable");
        if (enable != null) {
            action.setEnabled(Boolean.parseBoolean(enable));
        }
        String visible = element.attributeValue("visible");
        if (visible != null) {
            action.setVisible(Boolean.parseBoolean(visible));
        }
        return action;
    }

    /** Puts a component into the frame being loaded. */
    protected void assignFrame(Component.BelongToFrame component) {
        if (getFrame() != null) {
            component.setFrame(getFrame());
        }
    }

    protected void assignXmlDescriptor(Component.HasXmlDescriptor component, Element element) {
        component.setXmlDescriptor(element);
    }

    protected com.telsaria.cuba.gui.xml.layout.LayoutLoader getLayoutLoader() {
        com.telsaria.cuba.gui.xml.layout.LayoutLoader layoutLoader =
                new com.telsaria.cuba.gui.xml.layout.LayoutLoader(context, factory, layoutLoaderConfig);
        layoutLoader.setMessagesPack(messagesPack);
        return layoutLoader;
    }

    protected Frame getFrame() {
        return getComponentContext() == null ? null : getComponentContext().getFrame();
    }

    /** Common attributes of any component. */
    protected void loadCommon(Component component, Element element) {
        loadVisible(component, element);
        loadEnable(component, element);
        loadStyleName(component, element);
        loadWidth(component, element);
        loadHeight(component, element);
        loadAlign(component, element);
        if (component instanceof Component.HasCaption) {
            loadCaption((Component.HasCaption) component, element);
            loadDescription((Component.HasCaption) component, element);
        }
        if (component instanceof Component.HasIcon) {
            loadIcon((Component.HasIcon) component, element);
        }
        if (component instanceof Component.Editable) {
            loadEditable((Component.Editable) component, element);
        }
        if (component instanceof Component.HasXmlDescriptor) {
            ((Component.HasXmlDescriptor) component).setXmlDescriptor(element);
        }
        if (component instanceof Field) {
            loadRequired((Field) component, element);
        }
    }
}
