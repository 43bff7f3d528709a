/* Stand-in for the framework (chile), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.datatypes;

import org.springframework.stereotype.Component;

/** The datatype registry over {@link Datatypes}: a datatype's id is its name. */
@Component(DatatypeRegistry.NAME)
public class DatatypeRegistryImpl implements DatatypeRegistry {

    @Override
    public String getId(Datatype datatype) {
        return datatype.getName();
    }
}
