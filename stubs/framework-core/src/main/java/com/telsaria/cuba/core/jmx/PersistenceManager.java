/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.jmx;

import com.telsaria.cuba.security.app.Authenticated;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.inject.Inject;

/** The JMX bean of the entity statistics. */
public class PersistenceManager implements PersistenceManagerMBean {

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected com.telsaria.cuba.core.app.PersistenceManager persistenceManagerAPI;

    @Override
    public String getDbmsType() {
        return persistenceManagerAPI.getDbmsType();
    }

    @Override
    @Authenticated
    public String refreshStatistics(String entityName) {
        try {
            persistenceManagerAPI.refreshStatisticsForEntity(entityName);
            return "Statistics for " + entityName + " refreshed";
        } catch (Exception e) {
            log.error("Unable to refresh statistics of " + entityName, e);
            return ExceptionUtils.getStackTrace(e);
        }
    }
}
