/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.entities;

/** Base of the plain nodes of a process diagram. */
public abstract class SimpleNode implements Node {
}
