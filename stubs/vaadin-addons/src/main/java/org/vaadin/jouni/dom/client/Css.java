/* Stand-in for a Vaadin add-on, written from the project's callers; not the maker's code. */
package org.vaadin.jouni.dom.client;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** CSS properties an animation moves to. */
public class Css implements Serializable {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public Css setProperty(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
