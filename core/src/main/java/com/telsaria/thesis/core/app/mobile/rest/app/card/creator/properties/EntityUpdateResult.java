package com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What setting the properties sent by the mobile client changed in an entity: the changed properties,
 * whether the entity is new or removed, and the same for the entities of each composition property.
 */
public class EntityUpdateResult {

    private UUID id;
    private boolean isNew;
    private boolean removed;
    private final Set<String> changedProperties = new LinkedHashSet<>();
    private final Map<String, List<EntityUpdateResult>> compositionUpdateResultsMap = new HashMap<>();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public Set<String> getChangedProperties() {
        return changedProperties;
    }

    public Map<String, List<EntityUpdateResult>> getCompositionUpdateResultsMap() {
        return compositionUpdateResultsMap;
    }
}
