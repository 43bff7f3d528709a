/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data.impl;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.entity.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A hierarchical datasource whose items come from a tree the subclass builds in {@link #loadTree}. */
public abstract class AbstractTreeDatasource<T extends Entity<K>, K> extends HierarchicalDatasourceImpl<T, K> {

    protected Tree<T> tree;
    protected Map<K, Node<T>> nodes = new LinkedHashMap<>();

    protected abstract Tree<T> loadTree(Map<String, Object> params);

    /**
     * The refresh parameters and, under their own names, the values of the parameters the query names (its
     * {@code :component$organization} as {@code organization}): the tree is built from them.
     */
    protected Map<String, Object> withQueryValues(Map<String, Object> params) {
        Map<String, Object> result = new java.util.HashMap<>(params);
        Map<String, Object> values = getQueryParameters(params);
        java.util.regex.Matcher m = PARAM_PATTERN.matcher(query == null ? "" : query);
        while (m.find()) {
            result.putIfAbsent(m.group(3), values.get(m.group(2) + "_" + m.group(3).replace('.', '_').replace('$', '_')));
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void loadData(Map<String, Object> params) {
        tree = loadTree(withQueryValues(params));
        nodes.clear();
        if (tree == null) {
            return;
        }
        for (Node<T> node : tree.toList()) {
            T entity = node.getData();
            if (entity != null) {
                nodes.put(entity.getId(), node);
                data.put(entity.getId(), entity);
                attachListener(entity);
            }
        }
    }

    @Override
    public Collection<K> getRootItemIds() {
        List<K> ids = new ArrayList<>();
        if (tree != null) {
            for (Node<T> node : tree.getRootNodes()) {
                ids.add(node.getData().getId());
            }
        }
        return ids;
    }

    @Override
    public K getParent(K itemId) {
        Node<T> node = nodes.get(itemId);
        return node == null || node.getParent() == null ? null : node.getParent().getData().getId();
    }

    @Override
    public Collection<K> getChildren(K itemId) {
        List<K> ids = new ArrayList<>();
        Node<T> node = nodes.get(itemId);
        if (node != null) {
            for (Node<T> child : node.getChildren()) {
                ids.add(child.getData().getId());
            }
        }
        return ids;
    }

    @Override
    public boolean isRoot(K itemId) {
        Node<T> node = nodes.get(itemId);
        return node != null && node.getParent() == null;
    }

    @Override
    public boolean hasChildren(K itemId) {
        Node<T> node = nodes.get(itemId);
        return node != null && !node.getChildren().isEmpty();
    }
}
