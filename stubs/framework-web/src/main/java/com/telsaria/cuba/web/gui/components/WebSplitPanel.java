/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.web.widgets.CubaHorizontalSplitPanel;
import com.telsaria.cuba.web.widgets.CubaVerticalSplitPanel;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSplitPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

/**
 * A split panel over the Vaadin horizontal or vertical split panel: the first component added goes to the first
 * side (the whole panel while it is alone), the second to the other; the position can be saved in and restored from
 * the screen settings.
 */
public class WebSplitPanel extends WebAbstractComponent<AbstractSplitPanel> implements SplitPanel {

    protected final List<Component> ownComponents = new ArrayList<>();
    protected int orientation = ORIENTATION_HORIZONTAL;
    protected boolean reversePosition;

    public WebSplitPanel() {
        component = new CubaHorizontalSplitPanel();
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(int orientation) {
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        AbstractSplitPanel old = component;
        component = orientation == ORIENTATION_VERTICAL ? new CubaVerticalSplitPanel() : new CubaHorizontalSplitPanel();
        component.setId(old.getId());
        component.setStyleName(old.getStyleName());
        for (Component child : ownComponents) {
            addToSides(WebComponentsHelper.getComposition(child));
        }
    }

    protected void addToSides(com.vaadin.ui.Component vComponent) {
        if (component.getFirstComponent() == null) {
            component.setFirstComponent(vComponent);
        } else {
            component.setSecondComponent(vComponent);
        }
        // a lone component fills the panel (its divider locked at the end); two start at half each
        boolean alone = component.getSecondComponent() == null;
        component.setSplitPosition(alone ? 100 : 50, Sizeable.Unit.PERCENTAGE);
        component.setLocked(alone);
    }

    @Override
    public void add(Component childComponent) {
        if (ownComponents.size() >= 2) {
            throw new IllegalStateException("A split panel holds two components");
        }
        ownComponents.add(childComponent);
        addToSides(WebComponentsHelper.getComposition(childComponent));
        childComponent.setParent(this);
        if (frame != null && childComponent instanceof BelongToFrame
                && ((BelongToFrame) childComponent).getFrame() == null) {
            ((BelongToFrame) childComponent).setFrame(frame);
        }
    }

    @Override
    public void remove(Component childComponent) {
        if (ownComponents.remove(childComponent)) {
            component.removeComponent(WebComponentsHelper.getComposition(childComponent));
            childComponent.setParent(null);
        }
    }

    @Override
    public void removeAll() {
        for (Component child : new ArrayList<>(ownComponents)) {
            remove(child);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Component> T getComponent(String id) {
        Component own = getOwnComponent(id);
        if (own != null) {
            return (T) own;
        }
        for (Component child : ownComponents) {
            if (child instanceof Container) {
                Component nested = ((Container) child).getComponent(id);
                if (nested != null) {
                    return (T) nested;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return new ArrayList<>(ownComponents);
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        for (Component child : ownComponents) {
            if (child instanceof BelongToFrame && ((BelongToFrame) child).getFrame() == null) {
                ((BelongToFrame) child).setFrame(frame);
            }
        }
    }

    @Override
    public void setSplitPosition(int pos) {
        component.setSplitPosition(pos, reversePosition);
    }

    @Override
    public void setSplitPosition(int pos, int unit) {
        setSplitPosition(pos, unit, reversePosition);
    }

    @Override
    public void setSplitPosition(int pos, int unit, boolean reversePosition) {
        this.reversePosition = reversePosition;
        component.setSplitPosition(pos, toUnit(unit), reversePosition);
    }

    protected static Sizeable.Unit toUnit(int unit) {
        return unit == 0 ? Sizeable.Unit.PIXELS : Sizeable.Unit.PERCENTAGE;
    }

    @Override
    public float getSplitPosition() {
        return component.getSplitPosition();
    }

    @Override
    public int getSplitPositionUnit() {
        return component.getSplitPositionUnit() == Sizeable.Unit.PIXELS ? 0 : 8;
    }

    @Override
    public boolean isSplitPositionReversed() {
        return component.isSplitPositionReversed();
    }

    @Override
    public void setLocked(boolean locked) {
        component.setLocked(locked);
    }

    @Override
    public boolean isLocked() {
        return component.isLocked();
    }

    @Override
    public void setMinSplitPosition(int pos, int unit) {
        component.setMinSplitPosition(pos, toUnit(unit));
    }

    @Override
    public void setMaxSplitPosition(int pos, int unit) {
        component.setMaxSplitPosition(pos, toUnit(unit));
    }

    /** Restores the position saved in the screen settings. */
    public void applySettings(Element element) {
        Element e = element.element("position");
        if (e != null) {
            String value = e.attributeValue("value");
            String unit = e.attributeValue("unit");
            if (value != null && !value.isEmpty()) {
                Sizeable.Unit u = unit == null || unit.isEmpty() ? Sizeable.Unit.PIXELS : Sizeable.Unit.getUnitFromSymbol(unit);
                component.setSplitPosition(Float.parseFloat(value), u == null ? Sizeable.Unit.PIXELS : u);
            }
        }
    }

    @Override
    public void addSplitPositionChangeListener(java.util.function.Consumer<SplitPositionChangeEvent> listener) {
        component.addSplitPositionChangeListener(e -> listener.accept(
                new SplitPositionChangeEvent(this, e.getOldSplitPosition(), e.getSplitPosition())));
    }
}
