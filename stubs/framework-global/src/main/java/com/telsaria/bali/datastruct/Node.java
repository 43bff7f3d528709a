/* Stand-in for the framework (bali), written from the project's callers; not the maker's code. */
package com.telsaria.bali.datastruct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree: data, parent and children. */
public class Node<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T data;
    public Node<T> parent;
    protected List<Node<T>> children = new ArrayList<>();

    public Node() {
    }

    public Node(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Node<T> getParent() {
        return parent;
    }

    public List<Node<T>> getChildren() {
        return children;
    }

    public int getNumberOfChildren() {
        return children.size();
    }

    public void addChild(Node<T> child) {
        child.parent = this;
        children.add(child);
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
