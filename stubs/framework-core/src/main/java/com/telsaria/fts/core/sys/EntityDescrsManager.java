/* Stand-in for the framework (fts core tier): the indexed entities' descriptions, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.Map;

/** The descriptions read by the {@link ConfigLoader}, loaded once on first use. */
@Component(EntityDescrsManager.NAME)
public class EntityDescrsManager {

    public static final String NAME = "fts_EntityDescrsManager";

    @Inject
    protected ConfigLoader configLoader;

    protected volatile Map<String, EntityDescr> descrByName;

    public Map<String, EntityDescr> getDescrByNameMap() {
        if (descrByName == null) {
            synchronized (this) {
                if (descrByName == null) {
                    descrByName = configLoader.loadConfiguration();
                }
            }
        }
        return descrByName;
    }

    @Nullable
    public EntityDescr getDescrByEntityName(String entityName) {
        return getDescrByNameMap().get(entityName);
    }

    /** The description of the class or, failing that, of its nearest ancestor that has one. */
    @Nullable
    public EntityDescr getDescrByMetaClass(MetaClass metaClass) {
        EntityDescr descr = getDescrByNameMap().get(metaClass.getName());
        if (descr == null) {
            for (MetaClass ancestor : metaClass.getAncestors()) {
                descr = getDescrByNameMap().get(ancestor.getName());
                if (descr != null) {
                    break;
                }
            }
        }
        return descr;
    }
}
