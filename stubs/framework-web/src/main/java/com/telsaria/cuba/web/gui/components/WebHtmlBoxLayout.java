/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.HtmlBoxLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** An HTML box over a Vaadin CustomLayout: each child sits at the template location named by its id. */
public class WebHtmlBoxLayout extends WebAbstractComponent<com.vaadin.ui.CustomLayout> implements HtmlBoxLayout {

    protected final List<Component> ownComponents = new ArrayList<>();

    public WebHtmlBoxLayout() {
        component = new com.vaadin.ui.CustomLayout();
    }

    @Override
    public String getTemplateName() {
        return component.getTemplateName();
    }

    @Override
    public void setTemplateName(String templateName) {
        component.setTemplateName(templateName);
    }

    @Override
    public void add(Component childComponent) {
        add(childComponent, ownComponents.size());
    }

    @Override
    public void add(Component childComponent, int index) {
        ownComponents.remove(childComponent);
        ownComponents.add(Math.min(index, ownComponents.size()), childComponent);
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(childComponent);
        if (vComponent != null) {
            component.addComponent(vComponent, childComponent.getId());
        }
        childComponent.setParent(this);
        if (frame != null && childComponent instanceof BelongToFrame && ((BelongToFrame) childComponent).getFrame() == null) {
            ((BelongToFrame) childComponent).setFrame(frame);
        }
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        for (Component c : ownComponents) {
            if (c instanceof BelongToFrame && ((BelongToFrame) c).getFrame() == null) {
                ((BelongToFrame) c).setFrame(frame);
            }
        }
    }

    @Override
    public int indexOf(Component child) {
        return ownComponents.indexOf(child);
    }

    @Override
    public Component getComponent(int index) {
        return index >= 0 && index < ownComponents.size() ? ownComponents.get(index) : null;
    }

    @Override
    public void remove(Component childComponent) {
        ownComponents.remove(childComponent);
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(childComponent);
        if (vComponent != null) {
            component.removeComponent(vComponent);
        }
        childComponent.setParent(null);
    }

    @Override
    public void removeAll() {
        for (Component c : new ArrayList<>(ownComponents)) {
            remove(c);
        }
    }

    @Override
    public Component getOwnComponent(String id) {
        for (Component c : ownComponents) {
            if (id.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(String id) {
        for (Component c : ownComponents) {
            if (id.equals(c.getId())) {
                return (T) c;
            }
            if (c instanceof Container && !(c instanceof Frame)) {
                Component nested = ((Container) c).getComponent(id);
                if (nested != null) {
                    return (T) nested;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return Collections.unmodifiableList(ownComponents);
    }

    @Override
    public Collection<Component> getComponents() {
        List<Component> all = new ArrayList<>();
        for (Component c : ownComponents) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(((Container) c).getComponents());
            }
        }
        return all;
    }
}
