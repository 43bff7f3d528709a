/*
 * Returns the parent's SQL Server JPA parameters with the EclipseLink target database set to the
 * ThesisSqlServerPlatform class name.
 */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.thesis.core.sys.persistence.ThesisSqlServerPlatform;

import java.util.HashMap;
import java.util.Map;

public class MssqlThesis2012DbmsFeatures extends MssqlDbmsFeatures {

    @Override
    public Map<String, String> getJpaParameters() {
        Map<String, String> map = super.getJpaParameters();
        // The new map receives the put below, so the parent's map stays unchanged.
        Map<String, String> res = new HashMap<>(map);
        res.put("eclipselink.target-database", ThesisSqlServerPlatform.class.getName());
        return res;
    }
}
