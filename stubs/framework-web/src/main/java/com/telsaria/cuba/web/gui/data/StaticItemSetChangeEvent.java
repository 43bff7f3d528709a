/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.data;

import com.vaadin.v7.data.Container;

/** An item-set change of a container, fired by hand to make a widget rebuild its rows. */
public class StaticItemSetChangeEvent implements Container.ItemSetChangeEvent {

    private final Container container;

    public StaticItemSetChangeEvent(Container container) {
        this.container = container;
    }

    @Override
    public Container getContainer() {
        return container;
    }
}
