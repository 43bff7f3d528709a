/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.jmx;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.security.app.Authenticated;
import org.apache.commons.lang.exception.ExceptionUtils;

import javax.inject.Inject;
import java.util.Date;

/** The JMX bean of the scheduled tasks: the history of their executions (SYS_SCHEDULED_EXECUTION). */
@org.springframework.stereotype.Component("cuba_SchedulingMBean")
public class Scheduling implements SchedulingMBean {

    protected static final long HOUR = 3600_000L;

    @Inject
    protected Persistence persistence;

    @Override
    @Authenticated
    public String removeExecutionHistory(String age, String maxPeriod) {
        try {
            long now = System.currentTimeMillis();
            Date before = new Date(now - Long.parseLong(age.trim()) * HOUR);
            Date after = maxPeriod == null ? null : new Date(now - Long.parseLong(maxPeriod.trim()) * HOUR);
            int count = persistence.callInTransaction(em -> {
                Query query = em.createNativeQuery("delete from SYS_SCHEDULED_EXECUTION where FINISH_TIME < ?1"
                        + (after == null ? "" : " and FINISH_TIME > ?2"));
                query.setParameter(1, before);
                if (after != null)
                    query.setParameter(2, after);
                return query.executeUpdate();
            });
            return "Executions removed: " + count;
        } catch (Exception e) {
            return ExceptionUtils.getStackTrace(e);
        }
    }
}
