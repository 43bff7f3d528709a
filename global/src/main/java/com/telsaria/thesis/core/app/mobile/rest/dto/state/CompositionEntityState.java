/*
 * Serializable state of one entity identified by UUID, carrying editable and removable flags and
 * an optional list of per-property states. Together with PropertyComponentState it forms a tree:
 * properties hold items, which are again CompositionEntityState objects, so the copy constructors
 * of the two classes call each other to copy nested levels.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.state;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class CompositionEntityState implements Serializable {

    protected UUID id;
    protected boolean editable;
    protected boolean removable;

    /**
     * Left null by both non-copy constructors; setProperties stores the given list itself, not a
     * copy of it.
     */
    protected List<PropertyComponentState> properties;

    public CompositionEntityState() {
    }

    public CompositionEntityState(UUID id, boolean editable, boolean removable) {
        this.id = id;
        this.editable = editable;
        this.removable = removable;
    }

    /**
     * Copies id and both flags, then builds a fresh list with a new PropertyComponentState per
     * element, so adding to or removing from the new list leaves the source alone. A null list
     * stays null, an empty one becomes a new empty list, and a null data or a null element throws
     * NullPointerException.
     */
    public CompositionEntityState(CompositionEntityState data) {
        this.id = data.id;
        this.editable = data.editable;
        this.removable = data.removable;
        if (data.properties != null) {
            this.properties = Lists.newArrayList();
            for (PropertyComponentState p : data.properties) {
                this.properties.add(new PropertyComponentState(p));
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public CompositionEntityState setId(UUID id) {
        this.id = id;
        return this;
    }

    public boolean isEditable() {
        return editable;
    }

    public CompositionEntityState setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public boolean isRemovable() {
        return removable;
    }

    public CompositionEntityState setRemovable(boolean removable) {
        this.removable = removable;
        return this;
    }

    public List<PropertyComponentState> getProperties() {
        return properties;
    }

    public CompositionEntityState setProperties(List<PropertyComponentState> properties) {
        this.properties = properties;
        return this;
    }
}
