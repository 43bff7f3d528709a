/*
 * Collection datasource of card types that keeps only the types whose metadata class is Doc or a
 * subclass of it. The filtering runs after each load and before the base class processes the
 * result.
 */
package com.telsaria.thesis.web.ui.category;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CardTypeDatasource extends CollectionDatasourceImpl<CardType, UUID> {

    @Override
    protected void afterLoadData(Map<String, Object> params, LoadContext context, Collection<CardType> entities) {
        List<CardType> toRemove = new ArrayList<CardType>();
        for (CardType entity : entities) {
            if(!isDocType(entity)) {
                toRemove.add(entity);
            }
        }

        // Matches are collected first and removed after the loop, so the collection is not changed
        // while it is being iterated.
        entities.removeAll(toRemove);

        super.afterLoadData(params, context, entities);
    }

    protected boolean isDocType(CardType cardType) {
        // The card type's name is used as a metadata entity name to find its Java class.
        return Doc.class.isAssignableFrom(metadata.getClass(cardType.getName()).getJavaClass());
    }
}
