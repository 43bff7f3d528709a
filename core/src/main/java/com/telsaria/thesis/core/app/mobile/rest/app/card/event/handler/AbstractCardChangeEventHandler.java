/*
 * Base for per-entity card change handlers: a subclass supplies an entity class and two lists of
 * property names. This class uses them to decide which change events it accepts and to flag the
 * matching card properties, including nested related properties. The remaining protected methods
 * are thin wrappers over the card value and component state helpers, which subclasses call from
 * handle to write values and states into the shared result. The lookup wrappers add null checks.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.mobile.rest.app.card.util.CardPropertyValuesHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.card.util.PropertyComponentStateHelper;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.CompositionEntityState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractCardChangeEventHandler implements MobileClientCardChangeEventHandler {

    @Inject
    protected Metadata metadata;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected PropertyComponentStateHelper propertyComponentStateHelper;
    @Inject
    protected CardPropertyValuesHelper cardPropertyValuesHelper;

    @Override
    public void markAffectedProperties(String entityName, List<CardProperty> properties) {
        MetaClass metaClass = metadata.getClassNN(entityName);
        // isAssignableFrom means an entity whose Java class is a subclass of the handler's class
        // is handled too; any other entity leaves the properties untouched.
        if (getEntityClass().isAssignableFrom(metaClass.getJavaClass())) {
            markAffectedProperties(getAffectedPropertyNames(), getOfflineDisabledPropertyNames(), properties, null);
        }
    }

    protected abstract Class<?> getEntityClass();

    /**
     * Names of the properties whose change this handler reacts to; nested names use the dotted
     * form built in markAffectedProperties.
     */
    protected abstract List<String> getAffectedPropertyNames();

    /**
     * Names of the properties to flag as offline disabled; unlike the affected names, they play no
     * part in canHandle.
     */
    protected abstract List<String> getOfflineDisabledPropertyNames();

    @Override
    public boolean canHandle(CardPropertyChangeEvent changeEvent) {
        MetaClass metaClass = metadata.getClassNN(changeEvent.getEntityName());
        // Both the entity class and the changed property must match, so an event for a matching
        // entity but an unlisted property is rejected.
        return getEntityClass().isAssignableFrom(metaClass.getJavaClass())
                && getAffectedPropertyNames().contains(changeEvent.getChangedProperty());
    }

    /**
     * Walks the properties and their related properties recursively, setting flags in place; flags
     * are only set to true, so a flag already set by another handler stays set.
     */
    protected void markAffectedProperties(List<String> affectedPropertyNames, List<String> offlineDisabledPropertyNames,
                                          List<CardProperty> properties, String parentPropertyName) {
        for (CardProperty property : properties) {
            // With parent "items" and property "price" the checked name is "items.price"; with a
            // blank parent it is just "price". The recursion passes only the property's own name
            // as the parent, so a third level under "a" and then "b" is checked as "b.c", not
            // "a.b.c".
            String propertyName = (StringUtils.isNotBlank(parentPropertyName) ? parentPropertyName + "." : "") + property.getProperty();
            if (affectedPropertyNames.contains(propertyName)) {
                property.setHandleChangeEventOnServer(true);
            }

            if (offlineDisabledPropertyNames.contains(propertyName)) {
                property.setOfflineDisabled(true);
            }

            if (CollectionUtils.isNotEmpty(property.getRelatedProperties())) {
                markAffectedProperties(affectedPropertyNames, offlineDisabledPropertyNames, property.getRelatedProperties(),
                        property.getProperty());
            }
        }
    }

    /**
     * The value setters write into the result's property values, addressed by the event's entity
     * name; how the entry is stored is decided by the helper.
     */
    protected void setPropertyValue(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result,
                                    String property, CardPropertyValue value) {
        cardPropertyValuesHelper.setPropertyValue(result.getPropertyValues(), changeEvent.getEntityName(), property, value);
    }

    protected void setInnerPropertyValue(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result,
                                         String compositionProperty, UUID itemId, String innerProperty, CardPropertyValue value) {
        cardPropertyValuesHelper.setInnerPropertyValue(result.getPropertyValues(), changeEvent.getEntityName(), compositionProperty,
                itemId, innerProperty, value);
    }

    protected boolean isInnerPropertyChanged(CompositionEntityValue oldValue, CompositionEntityValue newValue, String innerProperty) {
        return cardPropertyValuesHelper.isInnerPropertyChanged(oldValue, newValue, innerProperty);
    }

    /**
     * The state setters write into the result's component states and also hand the helper the
     * component states sent with the event.
     */
    protected void setPropertyComponentState(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result,
                                             PropertyComponentState propertyComponentState) {
        propertyComponentStateHelper.createOrUpdatePropertyComponentState(result.getComponentStates(), propertyComponentState,
                changeEvent.getComponentStates());
    }

    protected void setCompositionPropertyItemState(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result,
                                                   String compositionProperty, CompositionEntityState itemState) {
        propertyComponentStateHelper.createOrUpdateCompositionPropertyItemState(result.getComponentStates(), compositionProperty,
                itemState, changeEvent.getComponentStates());
    }

    protected void setInnerPropertyComponentState(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result,
                                          String compositionProperty, UUID itemId, PropertyComponentState state) {
        propertyComponentStateHelper.createOrUpdateInnerPropertyComponentState(result.getComponentStates(), compositionProperty,
                itemId, state, changeEvent.getComponentStates());
    }

    /**
     * The lookups return null for a null collection instead of passing it to the helper.
     */
    protected PropertyComponentState find(Collection<PropertyComponentState> states, String name) {
        return states != null ? propertyComponentStateHelper.find(states, name) : null;
    }

    protected CompositionEntityState find(List<CompositionEntityState> items, UUID id) {
        return items != null ? propertyComponentStateHelper.find(items, id) : null;
    }

    protected CompositionEntityValue findValue(List<CompositionEntityValue> values, UUID id) {
        return values != null ? cardPropertyValuesHelper.findValue(values, id) : null;
    }

    protected Object getInnerPropertyValue(CompositionEntityValue value, String innerProperty) {
        return value != null ? cardPropertyValuesHelper.getPropertyValue(value, innerProperty) : null;
    }

    /**
     * Returns null when the list is null or empty or holds no item with the given id; otherwise it
     * reads the inner property from the matching item.
     */
    protected Object getItemInnerPropertyValue(List<CompositionEntityValue> values, UUID itemId, String innerProperty) {
        if (CollectionUtils.isNotEmpty(values)) {
            CompositionEntityValue value = findValue(values, itemId);
            if (value != null) {
                return cardPropertyValuesHelper.getPropertyValue(value, innerProperty);
            }
        }
        return null;
    }
}
