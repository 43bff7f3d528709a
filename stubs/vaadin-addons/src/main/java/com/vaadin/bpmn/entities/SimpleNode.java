/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Base of the plain nodes of a process diagram; tells its listeners when it changed. */
public abstract class SimpleNode implements Node {

    private final List<Consumer<Node>> changeListeners = new ArrayList<>();

    /** Notifies the listeners that the node changed. */
    protected void nodeChaged() {
        for (Consumer<Node> listener : new ArrayList<>(changeListeners)) {
            listener.accept(this);
        }
    }

    private int x;
    private int y;

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }
}
