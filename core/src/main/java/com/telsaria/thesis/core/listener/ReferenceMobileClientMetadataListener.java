/*
 * Reloads the whole card mobile-client metadata cache whenever a reference metadata record is
 * inserted or deleted. Both hooks run before the change is written, and updates cause no reload.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(ReferenceMobileClientMetadataListener.NAME)
public class ReferenceMobileClientMetadataListener implements
        BeforeInsertEntityListener<ReferenceMobileClientMetadata>, BeforeDeleteEntityListener<ReferenceMobileClientMetadata> {

    static final public String NAME = "thesis_referenceMobileClientMetadataListener";

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    /**
     * Insert and delete trigger the same full reload, and the entity itself is not passed to the
     * cache.
     */
    @Override
    public void onBeforeDelete(ReferenceMobileClientMetadata entity, EntityManager em) {
        cardMobileClientMetadataCache.reloadCache();
    }

    @Override
    public void onBeforeInsert(ReferenceMobileClientMetadata entity, EntityManager em) {
        cardMobileClientMetadataCache.reloadCache();
    }
}
