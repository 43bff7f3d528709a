/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What to load as key-value rows (KeyValueEntity): a JPQL query of scalar values and the names of the
 * properties its selected values go into, in order.
 */
public class ValueLoadContext implements Serializable {

    private static final long serialVersionUID = 1L;

    protected LoadContext.Query query;
    protected final List<String> properties = new ArrayList<>();

    public LoadContext.Query getQuery() {
        return query;
    }

    public ValueLoadContext setQuery(LoadContext.Query query) {
        this.query = query;
        return this;
    }

    public List<String> getProperties() {
        return properties;
    }

    public ValueLoadContext addProperty(String name) {
        properties.add(name);
        return this;
    }
}
