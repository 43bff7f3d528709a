/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.ui.Tree;
import com.vaadin.ui.TreeGrid;

import java.util.stream.Stream;

/** The Vaadin tree over a {@link CubaTreeGrid}, whose items are kept in a {@link TreeData}. */
public class CubaTree<T> extends Tree<T> {

    public CubaTree() {
        super(new TreeDataProvider<>(new TreeData<>()));
    }

    @Override
    protected TreeGrid<T> createTreeGrid() {
        return new CubaTreeGrid<>();
    }

    @Override
    @SuppressWarnings("unchecked")
    public CubaTreeGrid<T> getCompositionRoot() {
        return (CubaTreeGrid<T>) super.getCompositionRoot();
    }

    /** All items of the tree, parents before their children. */
    public Stream<T> getItems() {
        TreeData<T> data = getTreeData();
        return data.getRootItems().stream().flatMap(item -> withChildren(data, item));
    }

    private Stream<T> withChildren(TreeData<T> data, T item) {
        return Stream.concat(Stream.of(item), data.getChildren(item).stream().flatMap(c -> withChildren(data, c)));
    }
}
