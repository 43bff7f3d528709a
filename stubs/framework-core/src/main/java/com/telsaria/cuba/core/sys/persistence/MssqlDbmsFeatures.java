/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import java.util.HashMap;
import java.util.Map;

/** Mssql: the EclipseLink platform of the DBMS. */
public class MssqlDbmsFeatures implements DbmsFeatures {

    @Override
    public Map<String, String> getJpaParameters() {
        Map<String, String> params = new HashMap<>();
        params.put("eclipselink.target-database", "org.eclipse.persistence.platform.database.SQLServerPlatform");
        return params;
    }
}
