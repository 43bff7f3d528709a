/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.entities;

import com.vaadin.bpmn.client.NodeType;

import java.util.List;
import java.util.Map;

/** A node of a process diagram. */
public interface Node {

    String getId();

    void setId(String id);

    String getLabel();

    void setLabel(String label);

    NodeType getNodeType();

    Object getRole();

    Map<String, Object> getProperties();

    List<String> getStyles();

    Map<String, String> getParametrs();

    /** The position of the node on the diagram. */
    int getX();

    void setX(int x);

    int getY();

    void setY(int y);
}
