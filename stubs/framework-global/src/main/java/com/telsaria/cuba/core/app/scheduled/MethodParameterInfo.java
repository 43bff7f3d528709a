/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.scheduled;

import java.io.Serializable;

/** A parameter of a scheduled task's bean method: its type name, name and value (as text). */
public class MethodParameterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String name;
    private Object value;

    public MethodParameterInfo(String type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
