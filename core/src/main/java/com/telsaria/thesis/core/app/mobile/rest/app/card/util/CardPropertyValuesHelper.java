/*
 * Writes values into a collection of card properties and reads or compares inner values of
 * composition items. Both setters first look up the property by name with findCardProperty. If the
 * property is absent, they take its entry from the metadata manager's map for the entity, mark it
 * with CARD_VIEW and append it to the caller's collection. The inner setter then builds, only
 * where a level is missing, a chain of CollectionPropertyValue, then an EntityPropertyValue for
 * the item id, then that item's map of related values. Every lookup is a linear scan that returns
 * the first match or null.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.util;

import com.google.common.collect.Maps;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CollectionPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CompositionEntityValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.EntityPropertyValue;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(CardPropertyValuesHelper.NAME)
public class CardPropertyValuesHelper {

    /**
     * Name under which the class is registered as a managed bean, used by the annotation above.
     */
    public static final String NAME = "thesis_CardPropertyValuesHelper";

    /**
     * Supplies the property entries that are added when the caller's collection lacks one.
     */
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    /**
     * The caller's collection must be modifiable when the property is missing, because the entry
     * is appended to it. A second call for the same property finds that entry and only replaces
     * its value, so no duplicate is added.
     */
    public void setPropertyValue(Collection<CardProperty> propertyValues, String entityName,
                                 String property, CardPropertyValue propertyValue) {
        CardProperty cardProperty = findCardProperty(propertyValues, property);
        if (cardProperty == null) {
            Map<String, CardProperty> propertiesAvailableToUnloadMap =
                    mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(entityName);
            cardProperty = propertiesAvailableToUnloadMap.get(property);
            cardProperty.setView(CardProperty.CARD_VIEW);

            propertyValues.add(cardProperty);
        }

        cardProperty.setValue(propertyValue);
    }

    /**
     * Example: composition "items", item X and inner "amount" on an empty collection produces the
     * property entry, a new CollectionPropertyValue, an element with entityId X.toString(), and
     * the map {"amount": value}. Repeating the call with another value overwrites the "amount" key
     * in place.
     */
    public void setInnerPropertyValue(Collection<CardProperty> propertyValues, String entityName, String compositionProperty,
                                      UUID itemId, String innerProperty, CardPropertyValue innerPropertyValue) {
        CardProperty compositionCardProperty = findCardProperty(propertyValues, compositionProperty);
        if (compositionCardProperty == null) {
            Map<String, CardProperty> propertiesAvailableToUnloadMap =
                    mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(entityName);
            compositionCardProperty = propertiesAvailableToUnloadMap.get(compositionProperty);
            compositionCardProperty.setView(CardProperty.CARD_VIEW);

            propertyValues.add(compositionCardProperty);
        }

        // The composition property's value must be a CollectionPropertyValue or null; any other
        // value type throws ClassCastException here.
        CollectionPropertyValue collectionValue = (CollectionPropertyValue) compositionCardProperty.getValue();
        if (collectionValue == null) {
            collectionValue = new CollectionPropertyValue();
            compositionCardProperty.setValue(collectionValue);
        }

        // Items are matched by the string form of the UUID, because EntityPropertyValue stores its
        // id as a String.
        EntityPropertyValue compositionItemValue = findEntityPropertyValue(collectionValue.getElements(), itemId);
        if (compositionItemValue == null) {
            compositionItemValue = new EntityPropertyValue();
            compositionItemValue.setEntityId(itemId.toString());

            collectionValue.getElements().add(compositionItemValue);
        }

        Map<String, CardPropertyValue> innerPropertiesMap = compositionItemValue.getRelatedPropertyValues();
        if (innerPropertiesMap == null) {
            innerPropertiesMap = Maps.newHashMap();
            compositionItemValue.setRelatedPropertyValues(innerPropertiesMap);
        }

        innerPropertiesMap.put(innerProperty, innerPropertyValue);
    }

    /**
     * A missing properties map is treated like a missing key. For example, old absent and new "5"
     * returns true, both "5" returns false, and both absent returns false.
     */
    public boolean isInnerPropertyChanged(CompositionEntityValue oldValue, CompositionEntityValue newValue, String innerProperty) {
        Object oldPropertyValue = oldValue.getProperties() != null ? oldValue.getProperties().get(innerProperty) : null;
        Object newPropertyValue = newValue.getProperties() != null ? newValue.getProperties().get(innerProperty) : null;
        if (oldPropertyValue == null && newPropertyValue == null) {
            return false;
        } else if (oldPropertyValue == null || newPropertyValue == null) {
            return true;
        } else {
            return !newPropertyValue.equals(oldPropertyValue);
        }
    }

    /**
     * Returns null both when the map is missing and when the key is absent, so a caller cannot
     * tell these cases apart.
     */
    public Object getPropertyValue(CompositionEntityValue compositionEntityValue, String property) {
        Map<String, Object> properties = compositionEntityValue.getProperties();
        return properties != null ? properties.get(property) : null;
    }

    /**
     * propertyName must be non-null because equals is called on it; entries whose property name is
     * null never match.
     */
    protected CardProperty findCardProperty(Collection<CardProperty> cardProperties, String propertyName) {
        for (CardProperty cardProperty : cardProperties) {
            if (propertyName.equals(cardProperty.getProperty())) {
                return cardProperty;
            }
        }
        return null;
    }

    /**
     * Elements that are not EntityPropertyValue are skipped, so a mixed collection still resolves
     * only entity items.
     */
    protected EntityPropertyValue findEntityPropertyValue(List<CardPropertyValue> elements, UUID itemId) {
        for (CardPropertyValue value : elements) {
            if ((value instanceof EntityPropertyValue)
                    && itemId.toString().equals(((EntityPropertyValue) value).getEntityId())) {
                return (EntityPropertyValue) value;
            }
        }
        return null;
    }

    /**
     * Matches by UUID equality on the value's id; id must be non-null.
     */
    public CompositionEntityValue findValue(Collection<CompositionEntityValue> values, UUID id) {
        for (CompositionEntityValue value : values) {
            if (id.equals(value.getId())) {
                return value;
            }
        }
        return null;
    }
}
