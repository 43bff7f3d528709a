/*
 * Card property value made of other card property values, which may themselves be collections, so
 * values can nest.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.value;

import com.google.common.collect.Lists;

import java.util.List;

public class CollectionPropertyValue implements CardPropertyValue {

    /**
     * Starts as an empty mutable list, so getElements stays non-null unless setElements is given
     * null.
     */
    protected List<CardPropertyValue> elements = Lists.newArrayList();

    public List<CardPropertyValue> getElements() {
        return elements;
    }

    public void setElements(List<CardPropertyValue> elements) {
        this.elements = elements;
    }

}
