/*
 * Deletes push notifications and card info records of the configured types that are older than the
 * configured number of days. The run stops early, with an error logged, when the day count is not
 * positive or the type list is empty. Notifications pointing at matching card infos are deleted
 * first, each kind in its own transaction. Failures are logged with a stack trace and not
 * rethrown.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.config.ThesisConfig;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

@ManagedBean(CardInfoRemove.NAME)
public class CardInfoRemoveBean implements CardInfoRemove {

    /**
     * The logger is named after the interface, and the stopwatch writes its timing to it.
     */
    protected Logger log = Logger.getLogger(CardInfoRemove.class);

    @Inject
    protected ThesisConfig configuration;

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Override
    public void removeOldCardInfo() {
        // Before the application context starts, the method returns without logging or timing.
        if(!AppContext.isStarted()) return;

        StopWatch sw = new Log4JStopWatch("Remove CardInfo", log);

        int daysBefore = configuration.getCardInfoRemoveAfterInDays();
        if (daysBefore <= 0) {
            log.error("Params thesis.cardInfo.removeAfterInDays is less or equals 0");
            return;
        }

        final List<Integer> cardInfoTypeForRemoved = configuration.getCardInfoTypeForRemoved();
        if (cardInfoTypeForRemoved.isEmpty()) {
            log.error("Params thesis.cardInfo.typeForRemoved is empty");
            return;
        }

        // The cutoff is computed once and shared by both deletes, so they use the same boundary.
        // Example: with 30 days, the cutoff is the current time minus 2,592,000,000 ms.
        final Date before = new Date(timeSource.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysBefore));

        try {
            // Notifications go first because they reference card infos through pn.cardInfo. The
            // two deletes are separate transactions, so if the second fails the first stays
            // committed.
            persistence.getTransaction().execute(new Transaction.Callable<Integer>() {
                @Override
                public Integer call(EntityManager em) {
                    int n = em
                            .createQuery(
                                    "delete from ts$PushNotification pn " +
                                    "   where pn.cardInfo.type in :types " +
                                    "   and pn.cardInfo.createTs < :before")
                            .setParameter("types", cardInfoTypeForRemoved)
                            .setParameter("before", before)
                            .executeUpdate();
                    log.info(String.format("Removed %s Push Notification, end", n));
                    return n;
                }
            });
            persistence.getTransaction().execute(new Transaction.Callable<Integer>() {
                @Override
                public Integer call(EntityManager em) {
                    int n = em
                            .createQuery(
                                    "delete from wf$CardInfo ci " +
                                    "   where ci.type in :types " +
                                    "   and ci.createTs < :before")
                            .setParameter("types", cardInfoTypeForRemoved)
                            .setParameter("before", before)
                            .executeUpdate();
                    log.info(String.format("Removed %s CardInfo, end", n));
                    return n;
                }
            });
        }catch (Exception e) {
            // The exception is logged and not rethrown; the stopwatch still stops in finally.
            log.error(ExceptionUtils.getStackTrace(e));
        }finally {
            sw.stop();
        }
    }
}
