/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LayoutClickNotifier;
import com.vaadin.event.LayoutEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A container over a Vaadin layout whose children are kept in order with their Vaadin components (boxes, CSS layout,
 * group box, HTML box).
 */
public abstract class WebAbstractOrderedContainer<T extends com.vaadin.ui.Component> extends WebAbstractComponent<T>
        implements Component.OrderedContainer, Component.BelongToFrame, LayoutClickNotifier {

    protected final List<Component> ownComponents = new ArrayList<>();
    protected final List<Consumer<LayoutClickEvent>> layoutClickListeners = new ArrayList<>();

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
            addToComposition(vComponent, Math.min(index, getCompositionLayout().getComponentCount()));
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
            getCompositionLayout().removeComponent(vComponent);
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
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(String id) {
        return (T) findComponent(id);
    }

    protected Component findComponent(String id) {
        for (Component c : ownComponents) {
            if (id.equals(c.getId())) {
                return c;
            }
            if (c instanceof Container && !(c instanceof Frame)) {
                Component nested = ((Container) c).getComponent(id);
                if (nested != null) {
                    return nested;
                }
            }
        }
        // a frame laid out here (in the box that shows it) answers to its id
        Component registered = frame == null ? null : frame.getRegisteredComponent(id);
        if (registered instanceof com.telsaria.cuba.gui.components.AbstractFrame
                && ((com.telsaria.cuba.gui.components.AbstractFrame) registered).getComposition()
                        instanceof com.telsaria.cuba.gui.components.impl.FrameImpl
                && ownComponents.contains(((com.telsaria.cuba.gui.components.impl.FrameImpl)
                        ((com.telsaria.cuba.gui.components.AbstractFrame) registered).getComposition()).getShownBy())) {
            return registered;
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return Collections.unmodifiableList(ownComponents);
    }

    @Override
    public void addLayoutClickListener(Consumer<LayoutClickEvent> listener) {
        // a click in the Vaadin layout is told with the child it landed in
        if (layoutClickListeners.isEmpty() && getCompositionLayout() instanceof LayoutEvents.LayoutClickNotifier) {
            ((LayoutEvents.LayoutClickNotifier) getCompositionLayout()).addLayoutClickListener(e -> {
                LayoutClickEvent event = new LayoutClickEvent(this, ownComponents.stream()
                        .filter(c -> WebComponentsHelper.getComposition(c) == e.getChildComponent())
                        .findFirst().orElse(null));
                new ArrayList<>(layoutClickListeners).forEach(l -> l.accept(event));
            });
        }
        layoutClickListeners.add(listener);
    }

    /** The Vaadin layout the children's components are put in: the component itself, unless it has a content. */
    protected com.vaadin.ui.ComponentContainer getCompositionLayout() {
        return (com.vaadin.ui.ComponentContainer) component;
    }

    /** Puts a child's Vaadin component into the layout at the index. */
    protected abstract void addToComposition(com.vaadin.ui.Component vComponent, int index);
}
