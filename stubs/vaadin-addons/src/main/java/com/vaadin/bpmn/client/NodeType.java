/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.client;

/** Kinds of the nodes of a process diagram. */
public enum NodeType {
    START, END, SIMPLE, DECISION, FORK, JOIN
}
