/*
 * Describes a single property change on a card entity: the entity name, the changed property, the
 * item id, the operation, the new value, and snapshots of the card's property values and component
 * states.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.event;

import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class CardPropertyChangeEvent implements Serializable {

    protected String entityName;

    protected String changedProperty;

    /**
     * Identifies the affected item; the operation below says whether that item was created,
     * updated or removed.
     */
    protected UUID itemId;

    protected ChangeEventOperation operation;

    /**
     * Typed as Object, so callers must know the property's type to read it.
     */
    protected Object newValue;

    /**
     * The only field annotated nullable, so a change can arrive without a card id.
     */
    @Nullable
    protected UUID cardId;

    /**
     * Keyed by property name and has no default, so it stays null unless a setter is called; the
     * component-state map behaves the same way.
     */
    protected Map<String, Object> propertyValues;

    protected Map<String, PropertyComponentState> componentStates;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getChangedProperty() {
        return changedProperty;
    }

    public void setChangedProperty(String changedProperty) {
        this.changedProperty = changedProperty;
    }

    public UUID getItemId() {
        return itemId;
    }

    public void setItemId(UUID itemId) {
        this.itemId = itemId;
    }

    public ChangeEventOperation getOperation() {
        return operation;
    }

    public void setOperation(ChangeEventOperation operation) {
        this.operation = operation;
    }

    public Map<String, Object> getPropertyValues() {
        return propertyValues;
    }

    public void setPropertyValues(Map<String, Object> propertyValues) {
        this.propertyValues = propertyValues;
    }

    public Map<String, PropertyComponentState> getComponentStates() {
        return componentStates;
    }

    public void setComponentStates(Map<String, PropertyComponentState> componentStates) {
        this.componentStates = componentStates;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    @Nullable
    public UUID getCardId() {
        return cardId;
    }

    public void setCardId(@Nullable UUID cardId) {
        this.cardId = cardId;
    }
}
