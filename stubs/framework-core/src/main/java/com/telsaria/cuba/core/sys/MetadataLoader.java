/* Stand-in for the framework (cuba core tier): the loader of the metadata, written from the project's callers. */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.model.Session;
import com.telsaria.cuba.core.global.Metadata;
import org.springframework.stereotype.Component;

import javax.inject.Inject;

/** Gives the metadata session (the meta-classes read from the entity annotations). */
@Component(MetadataLoader.NAME)
public class MetadataLoader {

    public static final String NAME = "cuba_MetadataLoader";

    @Inject
    protected Metadata metadata;

    public Session getSession() {
        return metadata.getSession();
    }
}
