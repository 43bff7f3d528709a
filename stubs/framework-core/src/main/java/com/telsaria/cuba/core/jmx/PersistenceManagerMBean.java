/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.jmx;

/** JMX view of the entity statistics. */
public interface PersistenceManagerMBean {

    String getDbmsType();

    /** Counts the instances of the entity anew. */
    String refreshStatistics(String entityName);
}
