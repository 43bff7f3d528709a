/*
 * Reports a TypicalResolution as changed for mobile clients when any of five listed fields
 * changed, and returns it as the entity to record. Any other entity yields false and a null update
 * target.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.TypicalResolution;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_TypicalResolutionUpdateConditionVerifier")
public class TypicalResolutionUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {

    public static final String NAME = "thesis_TypicalResolutionUpdateConditionVerifier";

    /**
     * The watched names are built once and shared by every call. Including deleteTs means soft
     * deletion counts as a change.
     */
    protected static final List<String> PROPERTIES = Lists.newArrayList(
            "name",
            "text",
            "organization",
            "global",
            "deleteTs"
    );

    @Inject
    protected PersistenceTools persistenceTools;

    @Override
    public boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields) {
        if (entity instanceof TypicalResolution) {
            return CollectionUtils.containsAny(dirtyFields, PROPERTIES);
        }

        return false;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        // Callers receive null for entities of any other type.
        return entity instanceof TypicalResolution ? entity : null;
    }
}
