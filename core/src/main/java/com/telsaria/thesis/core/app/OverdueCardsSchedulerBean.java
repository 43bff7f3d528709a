/*
 * Sends scheduled email reminders about overdue assignments. Each run gathers not-finished
 * assignments from three overdue caches, and buildCardCollectors maps every assignee and task
 * initiator to collectors that group cards by class, keeping only users whose configured
 * notification time equals the current HH:mm. sendNotification then evaluates a Groovy script per
 * user to get a subject and body for the mail worker. A map from card id to due date is filled
 * during collection, then used by the sorting and handed to the script. The whole run sits inside
 * one transaction and an authentication block, both ended in finally.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.cache.ObjectsCacheInstance;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;
import com.telsaria.thesis.core.appfolders.predicates.NotFinishedAssignmentPredicate;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastObjectsCache;
import com.telsaria.thesis.core.notification.CardCollector;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.hazelcast.query.TruePredicate;

import groovy.lang.Binding;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("ts_OverdueCardsScheduler")
public class OverdueCardsSchedulerBean implements OverdueCardsScheduler {

    /**
     * The log category is the interface class, not this bean class.
     */
    protected Log log = LogFactory.getLog(OverdueCardsScheduler.class);

    @Inject
    protected ClusterManagerAPI clusterManager;

    @Inject
    protected UserSettingsWorker userSettingsWorker;

    @Inject
    protected Authentication authentication;

    @Inject
    protected Scripting scripting;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Persistence persistence;

    @Inject
    protected ThesisMailWorker thesisMailWorker;

    @Inject
    protected Resources resources;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    @Inject
    protected ObjectsCacheManagerAPI cacheManagerAPI;

    /**
     * Used when once-a-day notification is on but no time is stored, or the stored time is the
     * placeholder "__:__". It is compared as text with the clock formatted as HH:mm, so it must
     * keep that zero-padded form.
     */
    protected static final String DEFAULT_TIME_SETTINGS = "17:50";

    /**
     * The script must return a Map with "subject" and "body" entries.
     */
    protected static final String SCRIPTS_OVERDUE_CARDS_NOTIFICATION_GROOVY = "scripts/OverdueCardsNotification.groovy";

    @Override
    public void notifyOverdueCardsByScheduler() {
        // Runs that fire before the application context has started do nothing.
        if (!AppContext.isStarted()) {
            return;
        }

        // Non-master nodes return at once, so reminders are sent from the master node only.
        if (!clusterManager.isMaster()) {
            return;
        }

        // Boolean.valueOf yields false for a missing property, so by default nothing is sent on
        // days the work calendar marks as non-working.
        boolean notifyOnWeekendAllowed = Boolean.valueOf(AppContext.getProperty("thesis.notificationPolicy.notifyOnWeekend"));

        if (!notifyOnWeekendAllowed && !workCalendarAPI.isDateWorkDay(timeSource.currentTimestamp())) {
            return;
        }

        log.info("Notifying about overdue cards");
        Transaction tx = persistence.createTransaction();
        try {
            authentication.begin();

            Date currentTime = timeSource.currentTimestamp();
            List<Assignment> overdueCardsAssignments = new ArrayList<>();
            // The three cache results are concatenated as they are, and no duplicates are removed.
            overdueCardsAssignments.addAll(getAssignmentsFromCache(currentTime, "OverdueDocAssignmentsCache"));
            overdueCardsAssignments.addAll(getAssignmentsFromCache(currentTime, "OverdueTaskAssignmentsCache"));
            overdueCardsAssignments.addAll(getAssignmentsFromCache(currentTime, "OverdueAssignmentsCache"));

            // With no overdue assignments nothing is built or sent, but the transaction is still
            // committed.
            if (!overdueCardsAssignments.isEmpty()) {
                Map<UUID, Date> finishDatePlanMap = new HashMap<>();
                Map<User, List<CardCollector>> userNotificationMap = buildCardCollectors(overdueCardsAssignments, finishDatePlanMap);

                sendNotification(userNotificationMap, finishDatePlanMap);
            }

            tx.commit();
        } catch (Exception e) {
            log.error("Error while notifying: " + e.getMessage(), e);
        } finally {
            tx.end();
            authentication.end();
        }
    }

    /**
     * A cache that is not registered yields an empty list. Otherwise the Hazelcast-backed cache is
     * filtered with a predicate built from the run's timestamp.
     */
    protected Collection<Assignment> getAssignmentsFromCache(Date currentTime, String cacheName) {
        ObjectsCacheInstance cacheInstance = cacheManagerAPI.getCache(cacheName);
        if (cacheInstance == null) {
            return Lists.newArrayList();
        }
        return ((HazelcastObjectsCache) cacheInstance).execute(new NotFinishedAssignmentPredicate(currentTime));
    }

    /**
     * The script resource is loaded and evaluated once per user. A failure for one user is logged
     * and the loop goes on. Every user's script gets the same finishDatePlanMap, which holds due
     * dates for all notified users' cards.
     */
    protected void sendNotification(Map<User, List<CardCollector>> userNotificationMap, Map<UUID, Date> finishDatePlanMap) {
        for (Map.Entry<User, List<CardCollector>> entry : userNotificationMap.entrySet()) {
            User user = entry.getKey();
            List<CardCollector> cardCollectors = entry.getValue();

            // A user with a blank email gets only a warning, and no script is evaluated.
            if (StringUtils.isNotBlank(user.getEmail())) {
                try {
                    Map<String, Object> bindingParams = new HashMap<>();
                    bindingParams.put("user", user);
                    bindingParams.put("cardCollectors", cardCollectors);
                    bindingParams.put("finishDatePlanMap", finishDatePlanMap);
                    Binding binding = new Binding(bindingParams);
                    // A script result that is not a Map fails the cast and lands in the generic
                    // handler below, logged as a script error. A missing key is passed to the mail
                    // worker as null.
                    Map<String, String> scriptResults = (Map<String, String>) scripting.evaluateGroovy(
                            resources.getResourceAsString(SCRIPTS_OVERDUE_CARDS_NOTIFICATION_GROOVY), binding);

                    String subject = scriptResults.get("subject");
                    String body = scriptResults.get("body");

                    thesisMailWorker.sendEmail(user, subject, body);
                } catch (EmailException e) {
                    log.error("Error sending email to user " + user, e);
                } catch (Exception e) {
                    log.error("Error in evaluating script '" + SCRIPTS_OVERDUE_CARDS_NOTIFICATION_GROOVY + "'", e);
                }
            } else {
                log.warn("Email address for user " + user + " isn't specified. " +
                        "Notification about overdue tasks hasn't been sent");
            }
        }
    }

    /**
     * Returns a notification time (HH:mm) only for users whose notifyUserOnceADay setting is
     * "true". Users left out of the map are never notified.
     */
    protected Map<User, String> loadUsersSettings(Set<User> users) {
        Map<User, String> settings = new HashMap<>();
        Map<UUID, List> uSettings = new HashMap<>();

        // Without the settings cache the map is empty, so nobody is notified on this run.
        ObjectsCacheInstance cacheInstance = cacheManagerAPI.getCache("UserSettingsCache");
        if (cacheInstance == null) {
            return settings;
        }

        // group cached settings by user id
        Collection items = ((HazelcastObjectsCache)cacheInstance).execute(new TruePredicate());
        // TruePredicate returns every cached setting, including those of users not in the given
        // set.
        for (Object userSetting : items) {
            if (!uSettings.containsKey(((UserSetting) userSetting).getUser().getId())) {
                uSettings.put(((UserSetting) userSetting).getUser().getId(), new ArrayList<>());
            }
            uSettings.get(((UserSetting) userSetting).getUser().getId()).add(userSetting);
        }

        for (User u : users) {
            UserSetting notifyOverdueCardsSetting = getFromListByName(uSettings.get(u.getId()), "notifyOverdueCardsByScheduler");
            UserSetting notifyUserOnceADaySetting = getFromListByName(uSettings.get(u.getId()), "notifyUserOnceADay");
            String notifyOverdueCardsByScheduler = (notifyOverdueCardsSetting == null ? null : notifyOverdueCardsSetting.getValue());
            String notifyUserOnceADay = (notifyUserOnceADaySetting == null ? null : notifyUserOnceADaySetting.getValue());

            // BooleanUtils.toBoolean with explicit strings throws IllegalArgumentException for any
            // value other than exactly "true" or "false" (such as "yes"). That exception ends the
            // run in the outer catch.
            if (notifyUserOnceADay  != null && BooleanUtils.toBoolean(notifyUserOnceADay, "true", "false")) {
                // Example: notifyUserOnceADay "true" with no time, or "__:__", stores "17:50". A
                // stored "09:15" is kept as it is.
                if (notifyOverdueCardsByScheduler != null && !"__:__".equals(notifyOverdueCardsByScheduler)) {
                    settings.put(u, notifyOverdueCardsByScheduler);
                } else {
                    settings.put(u, DEFAULT_TIME_SETTINGS);
                }
            }
        }

        return settings;
    }

    /**
     * Returns the first setting whose name matches. A null list, meaning the user has no cached
     * settings, gives null.
     */
    protected UserSetting getFromListByName(List settings, String name) {
        if (settings != null) {
            for (Object setting : settings) {
                if (name.equals(((UserSetting) setting).getName())) return (UserSetting) setting;
            }
        }
        return null;
    }

    /**
     * As a side effect, fills finishDatePlanMap with card id to due date, but only for cards shown
     * to notified users.
     */
    protected Map<User, List<CardCollector>> buildCardCollectors(List<Assignment> assignments, Map<UUID, Date>
            finishDatePlanMap) {
        Map<Assignment, Collection<User>> assignerMap = new HashMap<>();
        Set<User> allActors = new HashSet<>();
        Collection<User> usersSet = null;

        // The first pass resolves the recipients of each assignment and collects all of them, so
        // settings are loaded once for the whole set.
        for (Assignment assignment : assignments) {
            usersSet = resolveUsers(assignment);
            assignerMap.put(assignment, usersSet);

            allActors.addAll(usersSet);
        }

        // Formatting at minute precision means a user is picked only on runs that fall inside the
        // configured minute. For example, a run at 17:50:42 gives "17:50" and matches the default,
        // while a run at 17:51 does not.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        String time = df.format(timeSource.currentTimestamp());
        Map<User, String> userSettingsMap = loadUsersSettings(allActors);

        Set<User> usersToNotify = new HashSet<>();
        for (Map.Entry<User, String> entry : userSettingsMap.entrySet()) {
            if (time.equals(entry.getValue())) {
                usersToNotify.add(entry.getKey());
            }
        }

        Map<User, List<CardCollector>> cardCollectorsMap = new HashMap<>();
        // The second pass files each card under every notified recipient of its assignment.
        for (Assignment assignment : assignments) {
            for (User user : assignerMap.get(assignment)) {
                if (!usersToNotify.contains(user)) {
                    continue;
                }

                List<CardCollector> cardCollectors = cardCollectorsMap.computeIfAbsent(user, k -> new ArrayList<>());
                putCardInCardCollectors(cardCollectors, assignment.getCard(), user);
                // When several assignments share a card, the due date of the last one processed
                // wins.
                finishDatePlanMap.put(assignment.getCard().getId(), assignment.getDueDate());
            }
        }

        // Sorting waits until all cards are added, because the comparators read finishDatePlanMap.
        for (List<CardCollector> collectors : cardCollectorsMap.values()) {
            sortCardCollectors(collectors, finishDatePlanMap);
        }

        return cardCollectorsMap;
    }

    /**
     * The set keeps one entry when the assignee is also the initiator. Only Task cards add an
     * initiator, and only when it is not null.
     */
    protected Collection<User> resolveUsers(Assignment assignment) {
        Set<User> users = new HashSet<>();
        users.add(assignment.getUser());

        if (assignment.getCard() instanceof Task) {
            User initiator = ((Task) assignment.getCard()).getInitiator();
            if (initiator != null) {
                users.add(initiator);
            }
        }

        return users;
    }

    /**
     * A collector matches when its first card has exactly the same runtime class. A subclass card
     * therefore opens its own collector, and empty collectors never match.
     */
    protected void putCardInCardCollectors(List<CardCollector> cardCollectors, Card card, User user) {
        for (CardCollector collector : cardCollectors) {
            if (CollectionUtils.isNotEmpty(collector.getOverdueCards())
                    && card.getClass() == collector.getOverdueCards().get(0).getClass()) {

                collector.addOverdueCard(card);
                return;
            }
        }

        CardCollector newCardCollector = new CardCollector();
        newCardCollector.setUser(user);
        newCardCollector.addOverdueCard(card);
        cardCollectors.add(newCardCollector);
    }

    /**
     * Sorts the collectors first, then sorts the cards in each collector in place and writes the
     * list back.
     */
    protected void sortCardCollectors(@Nonnull List<CardCollector> cardCollectors,
                                      Map<UUID, Date> finishDatePlanMap) {
        final MetaClass taskMetaClass = metadata.getClass(Task.class);
        cardCollectors.sort(getCardCollectorComparator());
        for (CardCollector collector : cardCollectors) {
            List<Card> sortedCards = collector.getOverdueCards();
            // MetaClass instances are compared by identity with the one returned by metadata.
            if (collector.getCardMetaClass() == taskMetaClass) {
                // For task collectors, tasks the user did not initiate come first, each group
                // ordered by due date. Example: t1 initiated by the user and t2 not gives 1, so t1
                // goes after t2.
                sortedCards.sort(new CardComparator(finishDatePlanMap) {
                    @Override
                    public int compare(Card o1, Card o2) {
                        Task t1 = (Task) o1;
                        Task t2 = (Task) o2;
                        if (collector.getUser().equals(t1.getInitiator())) {
                            if (collector.getUser().equals(t2.getInitiator())) {
                                return super.compare(o1, o2);
                            } else {
                                return 1;
                            }
                        } else {
                            if (collector.getUser().equals(t2.getInitiator())) {
                                return -1;
                            } else {
                                return super.compare(o1, o2);
                            }
                        }
                    }
                });
            } else {
                sortedCards.sort(new CardComparator(finishDatePlanMap));
            }
            collector.setOverdueCards(sortedCards);
        }
    }

    /**
     * Task collectors sort ahead of the others. Among the rest, collectors with cards come before
     * empty ones, and the remainder are ordered by the localized message for the class's simple
     * name, with a null message first under ObjectUtils.compare.
     */
    protected Comparator<CardCollector> getCardCollectorComparator() {
        return new Comparator<CardCollector>() {
            // The task MetaClass is resolved once per comparator instance, not on every compare.
            MetaClass taskMetaClass = metadata.getClass(Task.class);

            @Override
            public int compare(CardCollector o1, CardCollector o2) {
                if (o1.getCardMetaClass() == taskMetaClass) {
                    return -1;
                } else if (o2.getCardMetaClass() == taskMetaClass) {
                    return 1;
                } else {
                    if (o1.getOverdueCards().isEmpty()) {
                        if (!o2.getOverdueCards().isEmpty()) {
                            return 1;
                        }
                        return 0;
                    } else if (o2.getOverdueCards().isEmpty()) {
                        return -1;
                    }
                    return ObjectUtils.compare(
                            messages.getMessage(o1.getCardMetaClass().getJavaClass(), o1.getCardMetaClass().getJavaClass().getSimpleName()),
                            messages.getMessage(o2.getCardMetaClass().getJavaClass(), o2.getCardMetaClass().getJavaClass().getSimpleName()));
                }
            }
        };
    }

    /**
     * Orders cards by ascending due date looked up by card id. If the first card has no date it
     * goes before a dated one, two undated cards are equal, and a null map makes all cards equal.
     */
    protected class CardComparator implements Comparator<Card> {
        private Map<UUID, Date> finishDatePlanMap;

        public CardComparator(Map<UUID, Date> finishDatePlanMap) {
            this.finishDatePlanMap = finishDatePlanMap;
        }

        @Override
        public int compare (Card o1, Card o2) {
            if (finishDatePlanMap != null) {
                if (finishDatePlanMap.get(o1.getId()) != null) {
                    return finishDatePlanMap.get(o1.getId()).compareTo(finishDatePlanMap.get(o2.getId()));
                } else {
                    if (finishDatePlanMap.get(o2.getId()) != null) return -1;
                    return 0;
                }
            }
            return 0;
        }
    }
}
