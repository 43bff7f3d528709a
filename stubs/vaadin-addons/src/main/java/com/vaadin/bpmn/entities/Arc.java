/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package com.vaadin.bpmn.entities;

import java.util.List;
import java.util.Map;

/** An arc (transition) of a process diagram. */
public interface Arc {

    String getId();

    void setId(String id);

    String getLabel();

    void setLabel(String label);

    Map<String, Object> getProperties();

    List<String> getStyles();

    Map<String, String> getParametrs();
}
