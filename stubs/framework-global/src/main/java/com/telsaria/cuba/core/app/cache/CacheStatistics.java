/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.cache;

import java.io.Serializable;
import java.util.Date;

/** Size and age of an objects cache. */
public class CacheStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Object cache;
    private int objectsCount;
    private Date lastUpdateTime;

    /** Statistics of the given cache (an ObjectsCacheInstance of the application). */
    public CacheStatistics(Object cache) {
        this.cache = cache;
    }

    public Object getCache() {
        return cache;
    }

    public void setObjectsCount(int objectsCount) {
        this.objectsCount = objectsCount;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    private long lastUpdateDuration;
    private long averageUpdateDuration;

    public void setLastUpdateDuration(long lastUpdateDuration) {
        this.lastUpdateDuration = lastUpdateDuration;
    }

    public void setAverageUpdateDuration(long averageUpdateDuration) {
        this.averageUpdateDuration = averageUpdateDuration;
    }
}
