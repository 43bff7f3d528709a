/*
 * Scan source kinds keyed by a lowercase string id. fromId returns null for any other string, null
 * included, and toString looks up display text by the id rather than the constant name.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import com.telsaria.thesis.assistant.scanning.Messages;

public enum  TypeSources {
    FLATBED("flatbed"),
    FEEDER("feeder");

    private String id;

    TypeSources(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static TypeSources fromId(String id) {
        if ("feeder".equals(id)) {
            return FEEDER;
        }
        else if ("flatbed".equals(id)) {
            return FLATBED;
        }
        return null;
    }

    @Override
    public String toString() {
        return Messages.get(this.id);
    }
}
