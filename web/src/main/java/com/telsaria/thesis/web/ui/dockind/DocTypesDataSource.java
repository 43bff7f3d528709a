/*
 * Loads card types, then drops from the loaded data every type whose name has no metaclass or
 * whose Java class is not a Doc subclass. Only document types remain to pick from.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Doc;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

public class DocTypesDataSource extends CollectionDatasourceImpl<CardType, UUID> {
    @Override
    protected void afterLoadData(Map<String, Object> params, LoadContext context, Collection<CardType> entities) {
        super.afterLoadData(params, context, entities);
        // keep only card types whose entity class is a document
        for (CardType entity : entities) {
            String name = entity.getName();
            // A name with no registered metaclass yields null, and that type is removed as well.
            MetaClass cardMetaClass = metadata.getClass(name);
            if(cardMetaClass == null || !Doc.class.isAssignableFrom(cardMetaClass.getJavaClass()))
                data.remove(entity.getId());
        }
    }
}
