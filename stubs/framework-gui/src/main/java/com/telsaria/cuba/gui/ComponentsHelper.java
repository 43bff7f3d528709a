/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui;

import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RefreshAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** Walks the component tree: owning window, components by path, all nested components. */
public final class ComponentsHelper {

    private ComponentsHelper() {
    }

    /** The window a component belongs to, following its frames up. */
    @Nullable
    public static Window getWindow(Component.BelongToFrame component) {
        Frame frame = component instanceof Frame ? (Frame) component : component.getFrame();
        while (frame != null) {
            if (frame instanceof Window) {
                return (Window) frame;
            }
            Frame parent = frame.getFrame();
            if (parent == frame) {
                break;
            }
            frame = parent;
        }
        return null;
    }

    public static Window getWindowNN(Component.BelongToFrame component) {
        Window window = getWindow(component);
        if (window == null) {
            throw new IllegalStateException("Unable to find window for component " + component.getId());
        }
        return window;
    }

    /** A component by id or dotted path ("frame.component") inside a container. */
    @Nullable
    public static <T extends Component> T getComponent(Component.Container container, String id) {
        return container.getComponent(id);
    }

    /** Every component nested in the container, at any depth. */
    public static Collection<Component> getComponents(Component.Container container) {
        List<Component> result = new ArrayList<>();
        for (Component c : container.getOwnComponents()) {
            result.add(c);
            if (c instanceof Component.Container) {
                result.addAll(getComponents((Component.Container) c));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getComposition(Component component) {
        if (component instanceof Component.Wrapper) {
            return (T) ((Component.Wrapper) component).getComposition();
        }
        return (T) component;
    }

    /** Whether the component and all its parents are visible. */
    public static boolean isComponentVisibleToClient(Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (!c.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** The path of a component from its window: the ids of the frames it is in, then its own. */
    public static String getFilterComponentPath(Component.BelongToFrame component) {
        StringBuilder sb = new StringBuilder(component.getId() == null ? "" : component.getId());
        Frame frame = component.getFrame();
        while (frame != null && !(frame instanceof Window)) {
            sb.insert(0, ".").insert(0, frame.getId() == null ? "" : frame.getId());
            frame = frame.getFrame();
        }
        if (frame != null && frame.getId() != null) {
            sb.insert(0, "].").insert(0, frame.getId()).insert(0, "[");
        }
        return sb.toString();
    }

    /** Adds the standard create, edit, remove and refresh actions to a list component. */
    public static void createActions(ListComponent owner) {
        owner.addAction(new CreateAction(owner));
        owner.addAction(new EditAction(owner));
        owner.addAction(new RemoveAction(owner));
        owner.addAction(new RefreshAction(owner));
    }

}
