/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.model;

import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.model.impl.CollectionContainerImpl;
import com.telsaria.cuba.gui.model.impl.CollectionLoaderImpl;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/** Makes data containers and loaders. */
@Component(DataComponents.NAME)
public class DataComponents {

    public static final String NAME = "cuba_DataComponents";

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataManager dataManager;

    public <E> CollectionContainer<E> createCollectionContainer(Class<E> entityClass) {
        return new CollectionContainerImpl<>(metadata.getClassNN(entityClass));
    }

    public <E> CollectionLoader<E> createCollectionLoader() {
        return new CollectionLoaderImpl<>(dataManager);
    }
}
