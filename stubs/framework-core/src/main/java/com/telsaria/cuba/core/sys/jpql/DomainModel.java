/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Metadata;
import org.springframework.stereotype.Component;

import javax.inject.Inject;

/** The entities JPQL queries name, as the metadata knows them (with their extensions). */
@Component(DomainModel.NAME)
public class DomainModel {

    public static final String NAME = "cuba_DomainModel";

    @Inject
    protected Metadata metadata;

    public DomainModel() {
    }

    public DomainModel(Metadata metadata) {
        this.metadata = metadata;
    }

    /** The name of the entity that stands for the named one (its extension, if any); the name itself when unknown. */
    public String getEffectiveEntityName(String entityName) {
        if (metadata == null)
            return entityName;
        MetaClass metaClass = metadata.getClass(entityName);
        return metaClass == null ? entityName : metadata.getExtendedEntities().getEffectiveMetaClass(metaClass).getName();
    }
}
