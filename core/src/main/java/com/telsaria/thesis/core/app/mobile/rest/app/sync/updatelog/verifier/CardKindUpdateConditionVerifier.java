/*
 * Accepts DocKind and TaskType changes for the mobile update log only when at least one of five
 * listed properties is dirty, and names the changed kind itself as the entity to log.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.TaskType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Used to track updates of DocKind and TaskType properties relevant to the mobile client.
 */
@Component(CardKindUpdateConditionVerifier.NAME)
public class CardKindUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {
    public static final String NAME = "thesis_cardKindUpdateConditionVerifier";

    @Inject
    protected Persistence persistence;

    @Override
    public boolean isEntityUpdatedForMobileClient(final Entity entity, final Collection<String> dirtyFields) {
        //check entity type
        if (!(entity instanceof DocKind || entity instanceof TaskType)) {
            return false;
        }

        //check dirty fields
        List<String> properties = Arrays.asList("name", "disableAddProcessActors", "fieldsXml",
                "createOnlyByTemplate", "availableToCreateOnMobileClient");
        if (!CollectionUtils.containsAny(dirtyFields, properties)) {
            return false;
        }

        return true;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        return entity;
    }
}
