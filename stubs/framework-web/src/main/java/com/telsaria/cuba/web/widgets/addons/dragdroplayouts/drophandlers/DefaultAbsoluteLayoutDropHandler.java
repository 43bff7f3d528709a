/* Stand-in for the framework's drag-and-drop layouts add-on (web tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets.addons.dragdroplayouts.drophandlers;

import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.events.LayoutBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Component;

/**
 * Moves a component dropped on an absolute layout to the drop point ("relativeLeft"/"relativeTop" of the
 * target details, in pixels); a component from another layout is moved into this one.
 */
public class DefaultAbsoluteLayoutDropHandler implements DropHandler {

    @Override
    public void drop(DragAndDropEvent event) {
        if (!(event.getTransferable() instanceof LayoutBoundTransferable)) {
            return;
        }
        Component component = ((LayoutBoundTransferable) event.getTransferable()).getComponent();
        TargetDetails details = event.getTargetDetails();
        if (component == null || !(details.getTarget() instanceof AbsoluteLayout)) {
            return;
        }
        AbsoluteLayout layout = (AbsoluteLayout) details.getTarget();
        if (component.getParent() != layout) {
            if (component.getParent() instanceof AbsoluteLayout) {
                ((AbsoluteLayout) component.getParent()).removeComponent(component);
            }
            layout.addComponent(component);
        }
        AbsoluteLayout.ComponentPosition position = layout.getPosition(component);
        position.setLeft(number(details.getData("relativeLeft")), Sizeable.Unit.PIXELS);
        position.setTop(number(details.getData("relativeTop")), Sizeable.Unit.PIXELS);
        layout.setPosition(component, position);
    }

    protected Float number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return value == null ? 0f : Float.parseFloat(value.toString());
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        return AcceptAll.get();
    }
}
