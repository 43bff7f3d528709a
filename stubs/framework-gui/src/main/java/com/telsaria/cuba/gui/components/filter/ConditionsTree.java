/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a filter: groups (and/or) with their conditions below them. */
public class ConditionsTree extends Tree<AbstractCondition> {

    /** A deep copy: every node and condition copied. */
    public ConditionsTree createCopy() {
        ConditionsTree copy = new ConditionsTree();
        for (Node<AbstractCondition> node : rootNodes) {
            copy.getRootNodes().add(copyNode(node));
        }
        return copy;
    }

    protected Node<AbstractCondition> copyNode(Node<AbstractCondition> node) {
        Node<AbstractCondition> copy = new Node<>(node.getData().createCopy());
        for (Node<AbstractCondition> child : node.getChildren()) {
            copy.addChild(copyNode(child));
        }
        return copy;
    }

    /** All conditions, groups included, depth first. */
    public List<AbstractCondition> toConditionsList() {
        List<AbstractCondition> list = new ArrayList<>();
        for (Node<AbstractCondition> node : toList()) {
            list.add(node.getData());
        }
        return list;
    }

    public Node<AbstractCondition> getNode(AbstractCondition condition) {
        for (Node<AbstractCondition> node : toList()) {
            if (node.getData() == condition) {
                return node;
            }
        }
        return null;
    }

    /** Takes the condition (and what is below it) out of the tree. */
    public void removeCondition(AbstractCondition condition) {
        Node<AbstractCondition> node = getNode(condition);
        if (node == null) {
            return;
        }
        if (node.getParent() == null) {
            rootNodes.remove(node);
        } else {
            node.getParent().getChildren().remove(node);
        }
    }
}
