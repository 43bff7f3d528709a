package com.telsaria.thesis.core.jmx;

import com.telsaria.cuba.core.jmx.PersistenceManagerMBean;

/**
 * JMX view of the entity statistics with the search picker field threshold of each entity.
 */
public interface ThesisPersistenceManagerMBean extends PersistenceManagerMBean {

    String enterStatistics(String entityName, Long instanceCount, Integer fetchUI, Integer maxFetchUI,
                           Integer lazyCollectionThreshold, Integer lookupScreenThreshold,
                           Integer searchPickerFieldThreshold);
}
