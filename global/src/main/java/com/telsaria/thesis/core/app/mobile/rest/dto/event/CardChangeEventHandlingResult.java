/*
 * Collects what handling a card change produced: updated component states and updated property
 * values, which a handler fills in.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.event;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;

import java.io.Serializable;
import java.util.Collection;

public class CardChangeEventHandlingResult implements Serializable {

    /**
     * Both collections start as empty Guava ArrayLists, so the getters return non-null unless a
     * setter stores null. The fields are package-private, so code in this package can also replace
     * them directly.
     */
    Collection<PropertyComponentState> componentStates = Lists.newArrayList();

    Collection<CardProperty> propertyValues = Lists.newArrayList();

    public Collection<PropertyComponentState> getComponentStates() {
        return componentStates;
    }

    /**
     * Replaces the list rather than copying into it, so the caller's collection becomes the shared
     * one.
     */
    public void setComponentStates(Collection<PropertyComponentState> componentStates) {
        this.componentStates = componentStates;
    }

    public Collection<CardProperty> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Collection<CardProperty> propertyValues) {
        this.propertyValues = propertyValues;
    }
}
