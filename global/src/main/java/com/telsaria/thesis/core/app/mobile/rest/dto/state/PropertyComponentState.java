/*
 * Component state for a property that can also hold nested entity states in items and further
 * property states in newItemProperties; both lists start null.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.state;

import com.google.common.collect.Lists;

import java.util.List;

public class PropertyComponentState extends ComponentState {

    protected List<CompositionEntityState> items;
    protected List<PropertyComponentState> newItemProperties;

    public PropertyComponentState() {
    }

    public PropertyComponentState(String name, boolean editable, boolean visible) {
        super(name, editable, visible);
    }

    /**
     * Copies name and both flags through the superclass constructor, then rebuilds items element
     * by element with the CompositionEntityState copy constructor, which in turn copies each
     * entity's properties. A null items list stays null.
     */
    public PropertyComponentState(PropertyComponentState data) {
        super(data.name, data.editable, data.visible);
        if (data.items != null) {
            this.items = Lists.newArrayList();
            for (CompositionEntityState p : data.items) {
                this.items.add(new CompositionEntityState(p));
            }
        }
    }

    public List<CompositionEntityState> getItems() {
        return items;
    }

    public PropertyComponentState setItems(List<CompositionEntityState> items) {
        this.items = items;
        return this;
    }

    public List<PropertyComponentState> getNewItemProperties() {
        return newItemProperties;
    }

    public PropertyComponentState setNewItemProperties(List<PropertyComponentState> newItemProperties) {
        this.newItemProperties = newItemProperties;
        return this;
    }
}
