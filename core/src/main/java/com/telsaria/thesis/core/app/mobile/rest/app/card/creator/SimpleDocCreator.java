/*
 * Creates SimpleDoc cards and reuses all of DefaultDocCreator's initialization and numbering. It
 * only narrows applicability to the SimpleDoc entity name, which DefaultDocCreator itself
 * excludes.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import javax.annotation.ManagedBean;

@ManagedBean(SimpleDocCreator.NAME)
public class SimpleDocCreator<T extends SimpleDoc> extends DefaultDocCreator<T> {
    public static final String NAME = "thesis_simpleDocCreator";

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata metadata) {
        return ExtendedEntitiesUtils.getCurrentOrOriginal(SimpleDoc.class).getName().equals(metadata.getEntityName());
    }

}
