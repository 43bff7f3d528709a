/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.global;

import java.io.Serializable;

/** Where a full-text hit was found in an entity and the text with the hit marked. */
public class HitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final String highlightedText;

    public HitInfo(String fieldName, String highlightedText) {
        this.fieldName = fieldName;
        this.highlightedText = highlightedText;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getHighlightedText() {
        return highlightedText;
    }
}
