/*
 * Keeps a list of PropertyComponentState that holds visible and editable flags for card
 * properties, composition items and the inner properties of those items. Each update comes in two
 * forms. The form with an alreadyPresentedStates map, keyed by property name, writes only when the
 * map is null or its stored state differs, as judged by the matching isXChanged check. The plain
 * form always writes. Writes find or create each level in turn: the property state created as
 * (name, true, true), its items list, the item state for the UUID with editable and removable
 * true, and the item's inner property list. The two find overloads do every lookup by name or by
 * UUID, returning the first match.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.util;

import com.google.common.collect.Lists;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.CompositionEntityState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

@ManagedBean(PropertyComponentStateHelper.NAME)
public class PropertyComponentStateHelper {

    /**
     * Name under which the class is registered as a managed bean.
     */
    public static final String NAME = "thesis_PropertyComponentStateHelper";

    /**
     * Only the editable flag is set. A newly created entry keeps the visible flag that the (name,
     * true, true) constructor call gave it.
     */
    public void setPropertyEditable(Collection<PropertyComponentState> states, String propertyName, boolean editable) {
        PropertyComponentState propertyComponentState = find(states, propertyName);
        if (propertyComponentState == null) {
            propertyComponentState = new PropertyComponentState(propertyName, true, true);
            states.add(propertyComponentState);
        }

        propertyComponentState.setEditable(editable);
    }

    /**
     * Example: presented {"title": visible true, editable false} and an incoming title with the
     * same flags means nothing is written. A null map always writes. An empty map also writes,
     * because isPropertyStateChanged then returns true.
     */
    public void createOrUpdatePropertyComponentState(Collection<PropertyComponentState> states, PropertyComponentState state,
                                                     Map<String, PropertyComponentState> alreadyPresentedStates) {
        if (alreadyPresentedStates == null || isPropertyStateChanged(alreadyPresentedStates, state)) {
            createOrUpdatePropertyComponentState(states, state);
        }
    }

    /**
     * The flags are copied onto the stored entry, and the incoming object is never added itself,
     * so later edits to the argument do not reach the list.
     */
    public void createOrUpdatePropertyComponentState(Collection<PropertyComponentState> states, PropertyComponentState state) {
        String propertyName = state.getName();
        PropertyComponentState propertyComponentState = find(states, propertyName);
        if (propertyComponentState == null) {
            propertyComponentState = new PropertyComponentState(propertyName, true, true);
            states.add(propertyComponentState);
        }

        propertyComponentState.setEditable(state.isEditable());
        propertyComponentState.setVisible(state.isVisible());
    }

    public void createOrUpdateCompositionPropertyItemState(Collection<PropertyComponentState> states, String compositionProperty,
                                                           CompositionEntityState itemState, Map<String, PropertyComponentState> alreadyPresentedStates) {
        // The item is written when the map is null or the stored item state is judged different,
        // including when no stored item exists.
        if (alreadyPresentedStates == null || isCompositionPropertyItemStateChanged(alreadyPresentedStates, compositionProperty, itemState)) {
            createOrUpdateCompositionPropertyItemState(states, compositionProperty, itemState);
        }
    }

    public void createOrUpdateCompositionPropertyItemState(Collection<PropertyComponentState> states, String compositionProperty,
                                                           CompositionEntityState itemState) {
        // The composition property entry is created on demand and appended to the caller's list,
        // so the list must be modifiable.
        PropertyComponentState compositionPropertyState = find(states, compositionProperty);
        if (compositionPropertyState == null) {
            compositionPropertyState = new PropertyComponentState(compositionProperty, true, true);
            //noinspection unchecked
            compositionPropertyState.setItems(Lists.<CompositionEntityState>newArrayList());
            states.add(compositionPropertyState);
        }

        // This covers an entry that already existed without an items list, so the lookup and add
        // below never see a null list.
        if (compositionPropertyState.getItems() == null) {
            //noinspection unchecked
            compositionPropertyState.setItems(Lists.<CompositionEntityState>newArrayList());
        }

        UUID itemId = itemState.getId();
        CompositionEntityState compositionEntityState = find(compositionPropertyState.getItems(), itemId);
        // The defaults set on a new item are overwritten by the incoming flags right after, so
        // only the list setup matters here.
        if (compositionEntityState == null) {
            compositionEntityState = new CompositionEntityState();
            compositionEntityState.setId(itemId);
            compositionEntityState.setEditable(true);
            compositionEntityState.setRemovable(true);
            //noinspection unchecked
            compositionEntityState.setProperties(Lists.<PropertyComponentState>newArrayList());
            compositionPropertyState.getItems().add(compositionEntityState);
        }

        compositionEntityState.setEditable(itemState.isEditable());
        compositionEntityState.setRemovable(itemState.isRemovable());

        // Items built elsewhere may carry a null property list; one is created so the merge below
        // can add to it.
        List<PropertyComponentState> properties = compositionEntityState.getProperties();
        if (properties == null) {
            //noinspection unchecked
            properties = Lists.newArrayList();
            compositionEntityState.setProperties(properties);
        }

        // Merges inner states. Unknown names are appended as the given objects themselves, while
        // known names get their flags copied. Inner states missing from itemState are left
        // unchanged.
        if (CollectionUtils.isNotEmpty(itemState.getProperties())) {
            for (PropertyComponentState innerPropertyState : itemState.getProperties()) {
                PropertyComponentState state = find(properties, innerPropertyState.getName());
                if (state == null) {
                    properties.add(innerPropertyState);
                } else {
                    state.setEditable(innerPropertyState.isEditable());
                    state.setVisible(innerPropertyState.isVisible());
                }
            }
        }
    }

    /**
     * Gates a single inner property write on the presented map, the same way as the other
     * overloads.
     */
    public void createOrUpdateInnerPropertyComponentState(Collection<PropertyComponentState> states, String compositionProperty,
                                                          UUID itemId, PropertyComponentState innerPropertyState,
                                                          Map<String, PropertyComponentState> alreadyPresentedStates) {
        if (alreadyPresentedStates == null || isInnerPropertyStateChanged(alreadyPresentedStates, compositionProperty, itemId, innerPropertyState)) {
            createOrUpdateInnerPropertyComponentState(states, compositionProperty, itemId, innerPropertyState);
        }
    }

    /**
     * Unlike the item overload, this never sets the item's editable or removable flags. An item
     * created here keeps both flags true.
     */
    public void createOrUpdateInnerPropertyComponentState(Collection<PropertyComponentState> states, String compositionProperty,
                                                          UUID itemId, PropertyComponentState innerPropertyState) {
        PropertyComponentState compositionPropertyState = find(states, compositionProperty);
        if (compositionPropertyState == null) {
            compositionPropertyState = new PropertyComponentState(compositionProperty, true, true);
            //noinspection unchecked
            compositionPropertyState.setItems(Lists.<CompositionEntityState>newArrayList());
            states.add(compositionPropertyState);
        }

        if (compositionPropertyState.getItems() == null) {
            //noinspection unchecked
            compositionPropertyState.setItems(Lists.<CompositionEntityState>newArrayList());
        }

        CompositionEntityState compositionEntityState = find(compositionPropertyState.getItems(), itemId);
        if (compositionEntityState == null) {
            compositionEntityState = new CompositionEntityState();
            compositionEntityState.setId(itemId);
            compositionEntityState.setEditable(true);
            compositionEntityState.setRemovable(true);
            //noinspection unchecked
            compositionEntityState.setProperties(Lists.<PropertyComponentState>newArrayList());
            compositionPropertyState.getItems().add(compositionEntityState);
        }

        List<PropertyComponentState> properties = compositionEntityState.getProperties();
        if (properties == null) {
            //noinspection unchecked
            properties = Lists.newArrayList();
            compositionEntityState.setProperties(properties);
        }

        // A new inner state is stored by reference, so later changes to innerPropertyState show in
        // the list, while an existing entry only gets the flags copied.
        PropertyComponentState state = find(properties, innerPropertyState.getName());
        if (state == null) {
            properties.add(innerPropertyState);
        } else {
            state.setEditable(innerPropertyState.isEditable());
            state.setVisible(innerPropertyState.isVisible());
        }
    }

    /**
     * Starts at true, so an empty map or a missing entry counts as a change. Only an entry with
     * equal flags yields false.
     */
    protected boolean isPropertyStateChanged(Map<String, PropertyComponentState> states, PropertyComponentState state) {
        boolean stateChanged = true;
        if (MapUtils.isNotEmpty(states)) {
            PropertyComponentState propertyComponentState = states.get(state.getName());
            if (propertyComponentState != null) {
                stateChanged = !isEqualPropertyComponentState(propertyComponentState, state);
            }
        }
        return stateChanged;
    }

    /**
     * A change is reported unless the stored property has items, one of them matches the id, and
     * isEqualCompositionEntityState returns true.
     */
    protected boolean isCompositionPropertyItemStateChanged(Map<String, PropertyComponentState> states, String compositionProperty, CompositionEntityState itemState) {
        boolean stateChanged = true;
        if (MapUtils.isNotEmpty(states)) {
            PropertyComponentState compositionPropertyState = states.get(compositionProperty);
            if (compositionPropertyState != null && CollectionUtils.isNotEmpty(compositionPropertyState.getItems())) {
                CompositionEntityState compositionItemState = find(compositionPropertyState.getItems(), itemState.getId());
                if (compositionItemState != null) {
                    stateChanged = !isEqualCompositionEntityState(compositionItemState, itemState);
                }
            }
        }
        return stateChanged;
    }

    /**
     * Walks property, then item, then inner property in the presented map. A change is reported
     * unless every level exists and the flags match.
     */
    protected boolean isInnerPropertyStateChanged(Map<String, PropertyComponentState> states, String compositionProperty,
                                                  UUID itemId, PropertyComponentState innerPropertyState) {
        boolean stateChanged = true;
        if (MapUtils.isNotEmpty(states)) {
            PropertyComponentState compositionPropertyState = states.get(compositionProperty);
            if (compositionPropertyState != null && CollectionUtils.isNotEmpty(compositionPropertyState.getItems())) {
                CompositionEntityState compositionItemState = find(compositionPropertyState.getItems(), itemId);
                if (compositionItemState != null && CollectionUtils.isNotEmpty(compositionItemState.getProperties())) {
                    PropertyComponentState state = find(compositionItemState.getProperties(), innerPropertyState.getName());
                    if (state != null) {
                        stateChanged = !isEqualPropertyComponentState(state, innerPropertyState);
                    }
                }
            }
        }
        return stateChanged;
    }

    /**
     * Only visible and editable are compared; names and items play no part.
     */
    protected boolean isEqualPropertyComponentState(PropertyComponentState state, PropertyComponentState other) {
        return state.isVisible() == other.isVisible() && state.isEditable() == other.isEditable();
    }

    /**
     * Returns true only when the editable and removable flags match and both property lists are
     * null. If either item has a list, even an empty one, the result is false, so the caller
     * treats the item as changed and writes it.
     */
    protected boolean isEqualCompositionEntityState(CompositionEntityState itemState, CompositionEntityState otherItemState) {
        if (itemState.isEditable() != otherItemState.isEditable()
                || itemState.isRemovable() != otherItemState.isRemovable()) {
            return false;
        }

        List<PropertyComponentState> properties = itemState.getProperties();
        List<PropertyComponentState> otherProperties = otherItemState.getProperties();
        if (properties == null && otherProperties == null) {
            return true;
        }

        return false;
    }

    /**
     * name must be non-null because equals is called on it. Returns the first entry with that
     * name, or null.
     */
    public PropertyComponentState find(Collection<PropertyComponentState> states, String name) {
        for (PropertyComponentState state : states) {
            if (name.equals(state.getName())) {
                return state;
            }
        }
        return null;
    }

    /**
     * id must be non-null. Returns the first item whose id equals it, or null.
     */
    public CompositionEntityState find(Collection<CompositionEntityState> items, UUID id) {
        for (CompositionEntityState state : items) {
            if (id.equals(state.getId())) {
                return state;
            }
        }
        return null;
    }
}
