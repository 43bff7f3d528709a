/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.datastruct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A forest: a list of root nodes. */
public class Tree<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<Node<T>> rootNodes = new ArrayList<>();

    public Tree() {
    }

    public Tree(Node<T> rootNode) {
        rootNodes.add(rootNode);
    }

    public Tree(List<Node<T>> rootNodes) {
        this.rootNodes = rootNodes;
    }

    public List<Node<T>> getRootNodes() {
        return rootNodes;
    }

    public void setRootNodes(List<Node<T>> rootNodes) {
        this.rootNodes = rootNodes;
    }

    public Node<T> getRootNode() {
        return rootNodes.isEmpty() ? null : rootNodes.get(0);
    }

    /** All nodes, depth first. */
    public List<Node<T>> toList() {
        List<Node<T>> result = new ArrayList<>();
        for (Node<T> node : rootNodes) {
            walk(node, result);
        }
        return result;
    }

    private void walk(Node<T> node, List<Node<T>> result) {
        result.add(node);
        for (Node<T> child : node.getChildren()) {
            walk(child, result);
        }
    }
}
