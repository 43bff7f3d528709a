/*
 * Serializable wrapper over a pair from full-text search, read as the hit property name and the
 * hit text.
 */
package com.telsaria.thesis.core.entity.filter;

import com.telsaria.bali.datastruct.Pair;

import java.io.Serializable;

public class FtsHitInfo implements Serializable {

    private static final long serialVersionUID = 1418133997886915727L;

    protected Pair<String, String> hit;

    public FtsHitInfo(Pair<String, String> hit) {
        this.hit = hit;
    }

    /**
     * Both getters read the pair directly, so a null pair fails here and not in the constructor.
     */
    public String getProperty() {
        return hit.getFirst();
    }

    public String getText() {
        return hit.getSecond();
    }
}
