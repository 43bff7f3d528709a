/*
 * Checks a mobile client's card update against what the current user may edit: whether required
 * properties are empty, and whether each changed property is editable, including properties of
 * composition items. Editability first comes from per-card UI states supplied by
 * CardPayloadManager, which are computed with a CardAccessManager that is told whether the user
 * has active assignments. When no state applies, it falls back to a list of non-readonly property
 * names built from mobile client metadata. That list is cached per entity name and evicted through
 * listener callbacks registered after construction. Findings go into a ValidationResult supplied
 * by the caller.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties.EntityUpdateResult;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.CompositionEntityState;
import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManagerFactory;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;

/**
 * DependsOn makes the metadata cache bean initialize first, so registerListener in postConstruct
 * has a live target.
 */
@ManagedBean(CardUpdateValidator.NAME)
@DependsOn({"thesis_cardMobileClientMetadataCache"})
public class CardUpdateValidator implements CardMobileClientMetadataCache.CacheUpdateListener {

    public static final String NAME = "thesis_CardUpdateValidator";

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected CardAccessManagerFactory cardAccessManagerFactory;
    @Inject
    protected CardPayloadManager cardPayloadManager;
    @Inject
    protected Messages messages;

    // Maps entity name to dotted editable property paths, such as "items" and "items.name". Being
    // concurrent, it supports lookups and listener evictions from different threads without
    // external locking.
    protected Map<String, List<String>> editablePropertiesCache = Maps.newConcurrentMap();

    @PostConstruct
    public void postConstruct() {
        cardMobileClientMetadataCache.registerListener(this);
    }

    // Only settings-editable properties are checked. Emptiness means an empty or null collection,
    // a null or zero-length string, or otherwise null. Each empty property gets its own error
    // carrying the property caption and name.
    public void validateRequiredProperties(Card card, List<String> requiredProperties, ValidationResult result) {
        final List<String> propertiesToCheck = getEditablePropertyNames(card);
        //we check only editable properties
        Iterables.removeIf(requiredProperties, new Predicate<String>() {
            public boolean apply(String input) {
                return !propertiesToCheck.contains(input);
            }
        });

        for (String requiredProperty : requiredProperties) {
            Object value = card.getValue(requiredProperty);
            boolean empty;
            if (value instanceof Collection) {
                empty = CollectionUtils.isEmpty((Collection) value);
            } else if (value instanceof String) {
                // isEmpty, not isBlank, is used here, so a value of only spaces counts as filled.
                empty = StringUtils.isEmpty((String) value);
            } else {
                empty = value == null;
            }
            if (empty) {
                result.addError(messages.formatMessage(getClass(), "validation.required.defaultMsg",
                        messages.getTools().getPropertyCaption(card.getMetaClass(), requiredProperty)),
                        requiredProperty);
            }
        }
    }

    /**
     * Checks that all changed properties of the card and of its composition entities are editable.
     */
    public void validateChangedProperties(Card card,
                                          EntityUpdateResult entityUpdateResult,
                                          ValidationResult validationResult) {
        // Whether the current or substituted user has assignments on this card is passed to the
        // access manager, which shapes the UI states read below.
        boolean hasActiveAssignments = CollectionUtils.isNotEmpty(wfEngineAPI.getUserAssignments(userSessionSource.currentOrSubstitutedUserId(), card));
        Map<String, Object> params = Maps.newHashMap();
        params.put("hasActiveAssignment", hasActiveAssignments);
        CardAccessManager<Card> cardAccessManager = cardAccessManagerFactory.getCardAccessManager(card, params);
        // Details-tab editability is the fallback used for any property that has no explicit
        // component state.
        boolean cardDetailsEditable = cardPayloadManager.getDetailsTabState(card, cardAccessManager).isEditable();
        List<PropertyComponentState> propertiesState = cardPayloadManager.getPropertiesState(card, cardAccessManager);

        List<String> editablePropertyNames = getEditablePropertyNames(card);
        List<String> notEditableChangedProperties = Lists.newArrayList();
        Map<UUID, List<String>> compositionEntityNotEditableProperties = Maps.newHashMap();

        // Top-level changed properties are checked first. Non-editable ones are collected for a
        // single card-level error.
        for (String propertyName : entityUpdateResult.getChangedProperties()) {
            if (!isPropertyEditable(propertyName, cardDetailsEditable, editablePropertyNames, propertiesState)) {
                notEditableChangedProperties.add(propertyName);
            }
        }

        // Composition properties with no item results are skipped. A non-editable composition is
        // reported once by its own name, and its items are not inspected.
        Map<String, List<EntityUpdateResult>> compositionUpdateResultsMap = entityUpdateResult.getCompositionUpdateResultsMap();
        for (String compositionPropertyName : compositionUpdateResultsMap.keySet()) {
            List<EntityUpdateResult> entityUpdateResults = compositionUpdateResultsMap.get(compositionPropertyName);
            if (CollectionUtils.isEmpty(entityUpdateResults)) {
                continue;
            }
            if (!isPropertyEditable(compositionPropertyName, cardDetailsEditable, editablePropertyNames, propertiesState)) {
                notEditableChangedProperties.add(compositionPropertyName);
                continue;
            }
            List<CompositionEntityState> compositionEntityStates = getCompositionEntityStates(propertiesState, compositionPropertyName);
            for (EntityUpdateResult result : entityUpdateResults) {
                if (CollectionUtils.isEmpty(result.getChangedProperties())) {
                    continue;
                }
                UUID compositionEntityId = result.getId();
                CompositionEntityState compositionEntityState = getCompositionEntityState(compositionEntityId, compositionEntityStates);
                for (String propertyName : result.getChangedProperties()) {
                    String fullPropertyName = compositionPropertyName + "." + propertyName;

                    // The value has three states: null when there is no state for this item, false
                    // when the item as a whole is not editable, and otherwise the per-property
                    // lookup, which itself may be null.
                    Boolean propertyEditableByState = null;
                    if (compositionEntityState != null) {
                        if (!compositionEntityState.isEditable()) {
                            propertyEditableByState = false;
                        } else {
                            propertyEditableByState = isPropertyEditableByPropertiesState(propertyName, compositionEntityState.getProperties());
                        }
                    }
                    // With no explicit state, the item property falls back to the settings list
                    // under its full path. For example, "items.name" is editable only if details
                    // are editable and "items.name" was collected as non-readonly.
                    boolean editableByState = BooleanUtils.toBooleanDefaultIfNull(propertyEditableByState, cardDetailsEditable && isPropertyEditableBySettings(fullPropertyName, editablePropertyNames));
                    if (!editableByState) {
                        // Violations are grouped by item id, so each item gets one error listing
                        // all of its offending paths.
                        List<String> props = compositionEntityNotEditableProperties.get(compositionEntityId);
                        if (props == null) {
                            props = Lists.newArrayList();
                            compositionEntityNotEditableProperties.put(compositionEntityId, props);
                        }
                        props.add(fullPropertyName);
                    }
                }
            }
        }

        // At most one card-level error is added, followed by one error per offending item carrying
        // that item's id.
        if (!notEditableChangedProperties.isEmpty()) {
            validationResult.addError(messages.getMessage(getClass(), "readonlyPropertiesChanged"),
                    notEditableChangedProperties.toArray(new String[notEditableChangedProperties.size()]));
        }
        if (!compositionEntityNotEditableProperties.isEmpty()) {
            for (UUID itemId : compositionEntityNotEditableProperties.keySet()) {
                List<String> properties = compositionEntityNotEditableProperties.get(itemId);
                validationResult.addError(messages.getMessage(getClass(), "readonlyPropertiesChanged"),
                        itemId, properties.toArray(new String[properties.size()]));
            }
        }
    }

    // An explicit component state wins, whether true or false. Without one, the property must be
    // both globally editable and in the settings list. For example, with no state, globalEditable
    // true and the name absent from the list, the result is false.
    protected boolean isPropertyEditable(String propertyName,
                                         boolean globalEditable,
                                         List<String> editablePropertyNames,
                                         List<PropertyComponentState> propertiesStates) {
        return BooleanUtils.toBooleanDefaultIfNull(isPropertyEditableByPropertiesState(propertyName, propertiesStates),
                globalEditable && isPropertyEditableBySettings(propertyName, editablePropertyNames));
    }

    protected boolean isPropertyEditableBySettings(String propertyName, List<String> editablePropertyNames) {
        return editablePropertyNames.contains(propertyName);
    }


    // Returns null rather than false when no state matches, so callers can tell "no state" apart
    // from "not editable". The first matching state decides, and it must be both visible and
    // editable.
    protected Boolean isPropertyEditableByPropertiesState(String propertyName, List<PropertyComponentState> propertiesStates) {
        if (CollectionUtils.isNotEmpty(propertiesStates)) {
            for (PropertyComponentState state : propertiesStates) {
                if (propertyName.equals(state.getName())) {
                    return state.isVisible() && state.isEditable();
                }
            }
        }
        return null;
    }

    // Returns null for a null id, for an empty or null list, or when no state has that id.
    protected CompositionEntityState getCompositionEntityState(UUID entityId, List<CompositionEntityState> compositionEntityStates) {
        if (entityId != null && CollectionUtils.isNotEmpty(compositionEntityStates)) {
            for (CompositionEntityState state : compositionEntityStates) {
                if (entityId.equals(state.getId())) {
                    return state;
                }
            }
        }
        return null;
    }

    // Returns the item states of the first property state with this name. It returns null when
    // none matches, and getCompositionEntityState handles that null.
    protected List<CompositionEntityState> getCompositionEntityStates(List<PropertyComponentState> states, String propertyName) {
        if (CollectionUtils.isNotEmpty(states)) {
            for (PropertyComponentState state : states) {
                if (propertyName.equals(state.getName())) {
                    return state.getItems();
                }
            }
        }
        return null;
    }


    // The cached list is built on first use per entity. Two threads that miss at the same time
    // both compute it and the later put wins, which gives the same content. A copy is returned, so
    // callers such as validateRequiredProperties can trim it without touching the cache.
    protected List<String> getEditablePropertyNames(Card card) {
        String entityName = ExtendedEntitiesUtils.getCurrentOrOriginal(card.getMetaClass()).getName();
        List<String> editablePropertyNames = editablePropertiesCache.get(entityName);
        if (editablePropertyNames == null) {
            List<CardProperty> propertiesAvailableToUnload = mobileClientMetadataManager.getCardPropertiesAvailableToUnload(
                    ExtendedEntitiesUtils.getCurrentOrOriginal(card.getMetaClass()).getName());
            editablePropertyNames = Lists.newArrayList();
            collectEditableProperties(propertiesAvailableToUnload, null, editablePropertyNames);
            editablePropertiesCache.put(entityName, editablePropertyNames);
        }
        return Lists.newArrayList(editablePropertyNames);
    }


    // A readonly property excludes itself and its whole related subtree. Children are prefixed
    // with their direct parent's name. For example, non-readonly "items" with a related "name"
    // yields "items" and then "items.name".
    protected void collectEditableProperties(List<CardProperty> cardProperties, String parentProperty, List<String> editablePropertyNames) {
        if (CollectionUtils.isEmpty(cardProperties)) {
            return;
        }
        for (CardProperty cardProperty : cardProperties) {
            if (!cardProperty.getReadonly()) {
                String propertyName = cardProperty.getProperty();
                editablePropertyNames.add((StringUtils.isNotBlank(parentProperty) ? parentProperty + "." : "") + propertyName);
                collectEditableProperties(cardProperty.getRelatedProperties(), propertyName, editablePropertyNames);
            }
        }

    }

    // Both callbacks only evict the entry, so the next getEditablePropertyNames call rebuilds it
    // from the metadata manager.
    @Override
    public void cardMobileClientMetadataUpdated(String entityName, List<CardProperty> newProperties) {
        editablePropertiesCache.remove(entityName);
    }

    @Override
    public void cardMobileClientMetadataRemoved(String entityName) {
        editablePropertiesCache.remove(entityName);
    }
}
