/*
 * Supplies signature entities to a collection datasource from the "signatures" parameter that the
 * screen was opened with.
 */
package com.telsaria.thesis.web.ui.signature;

import com.telsaria.cuba.gui.data.impl.CustomCollectionDatasource;
import com.telsaria.thesis.core.entity.SignatureEntity;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.compress.utils.Lists;

public class SignatureEntitiesDs extends CustomCollectionDatasource<SignatureEntity, UUID> {

    @Override
    protected Collection<SignatureEntity> getEntities(Map params) {
        // A missing parameter yields an empty list instead of null.
        Object signatures = getDsContext().getFrameContext().getParams().get("signatures");
        return signatures == null ? Lists.newArrayList() : (Collection) signatures;
    }
}
