/*
 * Reports a change to any reference entity whose metadata mobile clients may unload, when a
 * property used in its instance name pattern or its deleteTs changed. System-level entities and
 * sec$User are rejected before the availability check. getEntityForUpdate returns the entity
 * itself, so the update is recorded against the changed object.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetadataObject;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_ReferenceEntityUpdateConditionVerifier")
public class ReferenceEntityUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Override
    public boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields) {
        // System-level metaclasses are rejected first, before any name resolution or manager call.
        if (metadataTools.isSystemLevel(entity.getMetaClass())) {
            return false;
        }

        // The metaclass resolved here is used for both the sec$User comparison and the
        // availability check. The name pattern below is read from the entity's own metaclass
        // instead.
        MetaClass metaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(entity.getMetaClass());
        if ("sec$User".equals(metaClass.getName())) {
            return false;
        }

        if (mobileClientMetadataManager.isReferenceMetadataAvailableToUnload(metaClass)) {
            // The watched set is the entity's name pattern property names, plus deleteTs so a soft
            // delete also counts. A new list is built on each call because deleteTs has to be
            // appended to it.
            List<String> properties = Lists.newArrayList(Iterables.transform(
                    metadataTools.getNamePatternProperties(entity.getMetaClass(), true),
                    MetadataObject::getName));
            properties.add("deleteTs");

            return CollectionUtils.containsAny(dirtyFields, properties);
        }

        return false;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        return entity;
    }
}
