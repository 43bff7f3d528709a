/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.web.widgets.CubaGroupBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A captioned group box over the framework's Vaadin group box (a panel) with a vertical layout as
 * its content; a collapsable box collapsed hides its content until it is expanded again.
 */
public class WebGroupBox extends WebAbstractComponent<CubaGroupBox> implements GroupBoxLayout {

    protected final List<Component> ownComponents = new ArrayList<>();
    protected final com.vaadin.ui.VerticalLayout content = new com.vaadin.ui.VerticalLayout();
    protected boolean expanded = true;
    protected boolean collapsable;
    protected Orientation orientation = Orientation.VERTICAL;

    public WebGroupBox() {
        component = new CubaGroupBox();
        content.setMargin(true);
        content.setSpacing(false);
        component.setContent(content);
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
            content.addComponent(vComponent, Math.min(index, content.getComponentCount()));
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
            content.removeComponent(vComponent);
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

    @Override
    public void expand(Component childComponent) {
        WebComponentsHelper.expand(content, WebComponentsHelper.getComposition(childComponent), "", "");
    }

    @Override
    public void setSpacing(boolean enabled) {
        content.setSpacing(enabled);
    }

    @Override
    public boolean getSpacing() {
        return content.isSpacing();
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (!expanded && !collapsable) {
            return;
        }
        this.expanded = expanded;
        content.setVisible(expanded);
    }

    @Override
    public boolean isCollapsable() {
        return collapsable;
    }

    @Override
    public void setCollapsable(boolean collapsable) {
        this.collapsable = collapsable;
        if (!collapsable && !expanded) {
            setExpanded(true);
        }
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }
}
