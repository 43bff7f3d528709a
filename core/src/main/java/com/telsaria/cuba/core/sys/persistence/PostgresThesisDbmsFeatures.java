/*
 * Builds the PostgreSQL JPA parameters by copying the parent's map and setting the EclipseLink
 * target database entry.
 */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.thesis.core.sys.persistence.ThesisPostgreSQLPlatform;

import java.util.HashMap;
import java.util.Map;

public class PostgresThesisDbmsFeatures extends PostgresDbmsFeatures {

    /**
     * Uses ThesisPostgreSQLPlatform as the target database platform.
     *
     * @return parameters JPA
     */
    @Override
    public Map<String, String> getJpaParameters() {
        Map<String, String> map = super.getJpaParameters();
        // The copy keeps the parent's map unchanged; any existing target-database entry in the
        // copy is replaced.
        Map<String, String> res = new HashMap<>(map);
        res.put("eclipselink.target-database", ThesisPostgreSQLPlatform.class.getName());
        return res;
    }

}
