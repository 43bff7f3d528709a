/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.options;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.data.Options;
import com.telsaria.cuba.gui.model.CollectionContainer;

import java.util.stream.Stream;

/** The entities of a collection container as options. */
public class ContainerOptions<E extends Entity<K>, K> implements Options<E> {

    protected final CollectionContainer<E> container;

    public ContainerOptions(CollectionContainer<E> container) {
        this.container = container;
    }

    public CollectionContainer<E> getContainer() {
        return container;
    }

    @Override
    public Stream<E> getOptions() {
        return container.getItems().stream();
    }
}
