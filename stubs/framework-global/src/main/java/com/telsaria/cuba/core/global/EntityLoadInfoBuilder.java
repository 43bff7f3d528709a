/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.Collection;
import java.util.UUID;

/** Reads the "metaClass-id[-view]" form of EntityLoadInfo back. */
@Component(EntityLoadInfoBuilder.NAME)
public class EntityLoadInfoBuilder {

    public static final String NAME = "cuba_EntityLoadInfoBuilder";

    @Inject
    protected Metadata metadata;

    /** The load info the text stands for; null when it names no entity or has no UUID. */
    @Nullable
    public EntityLoadInfo parse(String str) {
        if (str == null) {
            return null;
        }
        // entity names hold '$' but no '-', a UUID holds four '-'
        int dash = str.indexOf('-');
        if (dash <= 0) {
            return null;
        }
        MetaClass metaClass = metadata.getSession().getClass(str.substring(0, dash));
        if (metaClass == null) {
            return null;
        }
        String rest = str.substring(dash + 1);
        String viewName = null;
        if (rest.length() > 36 && rest.charAt(36) == '-') {
            viewName = rest.substring(37);
            rest = rest.substring(0, 36);
        }
        try {
            return new EntityLoadInfo(UUID.fromString(rest), metaClass, viewName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Whether one of the load infos is of that entity instance. */
    public boolean contains(Collection<EntityLoadInfo> infos, Entity entity) {
        MetaClass metaClass = metadata.getSession().getClassNN(entity.getClass());
        for (EntityLoadInfo info : infos) {
            if (info != null && info.getMetaClass().equals(metaClass) && info.getId().equals(entity.getId())) {
                return true;
            }
        }
        return false;
    }
}
