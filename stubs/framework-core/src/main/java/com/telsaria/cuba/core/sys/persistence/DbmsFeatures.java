/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.util.Map;

/** What differs between the supported DBMSs: the JPA parameters the persistence unit is built with. */
public interface DbmsFeatures {

    Map<String, String> getJpaParameters();
}
