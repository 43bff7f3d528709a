/*
 * JMX operation that stores entity statistics through the injected application persistence manager
 * and reports the stored values as text. Every outcome is a returned string, whether a validation
 * message, the report or a stack trace, so a console caller never gets an exception.
 */
package com.telsaria.thesis.core.jmx;

import com.telsaria.cuba.core.jmx.PersistenceManager;
import com.telsaria.cuba.security.app.Authenticated;
import com.telsaria.thesis.core.entity.ThesisEntityStatistics;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ThesisPersistenceManager extends PersistenceManager implements ThesisPersistenceManagerMBean {

    /**
     * Fully qualified because the injected type has the same simple name as this class.
     */
    @Inject
    protected com.telsaria.thesis.core.app.persistence.ThesisPersistenceManager persistenceManager;

    @Override
    @Authenticated
    public String enterStatistics(String entityName, Long instanceCount, Integer fetchUI, Integer maxFetchUI,
                                  Integer lazyCollectionThreshold, Integer lookupScreenThreshold, Integer searchPickerFieldThreshold) {
        // A null, empty or whitespace-only name is rejected before the persistence layer is
        // called.
        if (StringUtils.isBlank(entityName)) {
            return "Entity name is required";
        }
        try {
            // The result is assumed to be a ThesisEntityStatistics; any other type throws
            // ClassCastException, which the catch below turns into a returned stack trace.
            ThesisEntityStatistics es = (ThesisEntityStatistics) persistenceManager.enterStatistics(
                    entityName, instanceCount, fetchUI, maxFetchUI,
                    lazyCollectionThreshold, lookupScreenThreshold, searchPickerFieldThreshold);

            // The values come from the returned entity, not from the arguments, so the report
            // shows what was actually stored.
            return "Statistics for " + entityName + " changed:\n" +
                    "instanceCount=" + es.getInstanceCount() + "\n" +
                    "fetchUI=" + es.getFetchUI() + "\n" +
                    "maxFetchUI=" + es.getMaxFetchUI() + "\n" +
                    "lazyCollectionThreshold=" + es.getLazyCollectionThreshold() + "\n" +
                    "lookupScreenThreshold=" + es.getLookupScreenThreshold() + "\n" +
                    "searchPickerFieldThreshold=" + es.getSearchPickerFieldThreshold() + "\n";
        } catch (Exception e) {
            // The error is logged with its cause, and the full stack trace is returned as the
            // operation's result.
            log.error("Error while entering statistics for entity " + entityName, e);
            return ExceptionUtils.getStackTrace(e);
        }
    }
}
