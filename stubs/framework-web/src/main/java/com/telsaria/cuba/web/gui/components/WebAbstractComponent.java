/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.SizeUnit;
import com.telsaria.cuba.gui.components.impl.FrameImpl;

import org.dom4j.Element;

/**
 * Base of the web components: a framework component over a Vaadin component (the composition),
 * whose id, visibility, size and style are those of the Vaadin component.
 */
public abstract class WebAbstractComponent<T extends com.vaadin.ui.Component>
        implements Component, Component.Wrapper, Component.HasXmlDescriptor, Component.BelongToFrame {

    protected T component;
    protected String id;
    protected Component parent;
    protected Frame frame;
    protected Element xmlDescriptor;
    protected Alignment alignment = Alignment.TOP_LEFT;
    protected com.telsaria.cuba.core.global.BeanLocator beanLocator;

    @javax.inject.Inject
    public void setBeanLocator(com.telsaria.cuba.core.global.BeanLocator beanLocator) {
        this.beanLocator = beanLocator;
    }

    @Override
    public Object getComposition() {
        return component;
    }

    @Override
    public <X> X unwrap(Class<X> internalComponentClass) {
        return internalComponentClass.cast(component);
    }

    @Override
    public <X> X unwrapComposition(Class<X> internalCompositionClass) {
        return internalCompositionClass.cast(getComposition());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
        if (component != null) {
            component.setId(id);
        }
    }

    @Override
    public Component getParent() {
        return parent;
    }

    @Override
    public void setParent(Component parent) {
        this.parent = parent;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(Frame frame) {
        this.frame = frame;
        if (frame != null && id != null) {
            frame.registerComponent(this);
        }
    }

    @Override
    public boolean isEnabled() {
        return component.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
    }

    @Override
    public boolean isVisible() {
        return component.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        component.setVisible(visible);
    }

    /**
     * A fixed false in this stub, and setResponsive below ignores its argument; in the framework
     * the responsive flag is set on and read back from the Vaadin component.
     */
    @Override
    public boolean isResponsive() {
        return false;
    }

    @Override
    public void setResponsive(boolean responsive) {
    }

    @Override
    public String getDebugId() {
        return id;
    }

    /**
     * The id passed here is dropped in this stub, so getDebugId always gives the component id
     * instead; the framework's component keeps the debug id it is given and returns that.
     */
    @Override
    public void setDebugId(String id) {
    }

    @Override
    public float getHeight() {
        return component.getHeight();
    }

    @Override
    public SizeUnit getHeightSizeUnit() {
        return component.getHeightUnits() == com.vaadin.server.Sizeable.Unit.PERCENTAGE ? SizeUnit.PERCENTAGE : SizeUnit.PIXELS;
    }

    @Override
    public void setHeight(String height) {
        float[] v = FrameImpl.parseSize(height);
        if (v[0] < 0) {
            component.setHeightUndefined();
        } else {
            component.setHeight(v[0], v[1] == 1 ? com.vaadin.server.Sizeable.Unit.PERCENTAGE : com.vaadin.server.Sizeable.Unit.PIXELS);
        }
    }

    @Override
    public float getWidth() {
        return component.getWidth();
    }

    @Override
    public SizeUnit getWidthSizeUnit() {
        return component.getWidthUnits() == com.vaadin.server.Sizeable.Unit.PERCENTAGE ? SizeUnit.PERCENTAGE : SizeUnit.PIXELS;
    }

    @Override
    public void setWidth(String width) {
        float[] v = FrameImpl.parseSize(width);
        if (v[0] < 0) {
            component.setWidthUndefined();
        } else {
            component.setWidth(v[0], v[1] == 1 ? com.vaadin.server.Sizeable.Unit.PERCENTAGE : com.vaadin.server.Sizeable.Unit.PIXELS);
        }
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    @Override
    public String getStyleName() {
        return component.getStyleName();
    }

    @Override
    public void setStyleName(String styleName) {
        component.setStyleName(styleName);
    }

    @Override
    public void addStyleName(String styleName) {
        component.addStyleName(styleName);
    }

    @Override
    public void removeStyleName(String styleName) {
        component.removeStyleName(styleName);
    }

    @Override
    public Element getXmlDescriptor() {
        return xmlDescriptor;
    }

    @Override
    public void setXmlDescriptor(Element element) {
        this.xmlDescriptor = element;
    }

    public String getCaption() {
        return component.getCaption();
    }

    public void setCaption(String caption) {
        component.setCaption(caption);
    }

    public String getDescription() {
        return component instanceof com.vaadin.ui.AbstractComponent
                ? ((com.vaadin.ui.AbstractComponent) component).getDescription() : null;
    }

    public void setDescription(String description) {
        if (component instanceof com.vaadin.ui.AbstractComponent) {
            ((com.vaadin.ui.AbstractComponent) component).setDescription(description);
        }
    }

    public String getIcon() {
        return component.getIcon() instanceof com.vaadin.server.ThemeResource
                ? ((com.vaadin.server.ThemeResource) component.getIcon()).getResourceId().replace(com.telsaria.cuba.web.gui.icons.IconResolver.APP_THEME_PATH, "") : null;
    }

    public void setIcon(String icon) {
        component.setIcon(icon == null || icon.isEmpty() ? null : new com.vaadin.server.ThemeResource(
                icon.startsWith("../") ? icon : com.telsaria.cuba.web.gui.icons.IconResolver.APP_THEME_PATH + icon));
    }

    public void setIconFromSet(com.telsaria.cuba.gui.components.Icons.Icon icon) {
        setIcon(icon == null ? null : icon.source());
    }

    /** The Vaadin resource of an icon name. */
    protected com.vaadin.server.Resource getIconResource(String icon) {
        return new com.telsaria.cuba.web.gui.icons.IconResolver().getIconResource(icon);
    }

    /** Focuses the Vaadin component when it can take the focus. */
    public void requestFocus() {
        if (component instanceof com.vaadin.ui.Component.Focusable) {
            ((com.vaadin.ui.Component.Focusable) component).focus();
        }
    }
}
