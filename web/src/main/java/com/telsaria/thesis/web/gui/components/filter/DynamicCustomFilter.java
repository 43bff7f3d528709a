package com.telsaria.thesis.web.gui.components.filter;

import java.util.Map;

/**
 * A custom condition a screen adds to its generic filter at run time: its id, the JPQL where
 * clause and the attributes of the condition element (caption, join, parameter class...).
 */
public class DynamicCustomFilter {

    protected final String id;
    protected final String condition;
    protected final Map<String, String> attributes;

    public DynamicCustomFilter(String id, String condition, Map<String, String> attributes) {
        this.id = id;
        this.condition = condition;
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public String getCondition() {
        return condition;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
