/*
 * Keeps a set of named object caches in step with committed data. After each transaction
 * completes, the event's updated entities and their dirty field names are sorted into per-cache
 * lists (cards, new cards, department tasks, user settings, users and three overdue-assignment
 * caches). Each non-empty list is then pushed to the matching controller from the cache manager. A
 * thread-local flag can switch this off for the current thread, and refreshCaches instead
 * schedules a full reload of every cache bean by name. Subclasses can route other entity types
 * through addToCustomUpdateMap.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.app.cache.ObjectsCacheController;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.entity.UserSetting;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component(TransactionListener.NAME)
public class TransactionListener {
    public static final String NAME = "df_TransactionListener";

    public static final String CARD_CACHE = "CardCache";
    public static final String CARD_NEW_CACHE = "CardNewCache";
    public static final String DEPARTMENT_TASK_CACHE = "DepartmentTaskCache";
    public static final String USER_SETTINGS_CACHE = "UserSettingsCache";
    public static final String OVERDUE_ASSIGNMENTS_CACHE = "OverdueAssignmentsCache";
    public static final String OVERDUE_DOC_ASSIGNMENTS_CACHE = "OverdueDocAssignmentsCache";
    public static final String OVERDUE_TASK_ASSIGNMENTS_CACHE = "OverdueTaskAssignmentsCache";
    public static final String USER_CACHE = "UserCache";

    /**
     * Unset on a thread, get() returns null, which counts as enabled; once set to true it stays in
     * force on that thread until disableCacheUpdating(false) is called.
     */
    protected ThreadLocal<Boolean> cacheUpdatingDisabled = new ThreadLocal<>();

    @Inject
    protected Persistence persistence;

    @Inject
    protected PersistenceTools persistenceTools;

    @Inject
    protected ExtendedEntities extendedEntities;

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Filled once at startup; an assignment whose outcome equals one of these strings skips the
     * assignment branch and falls through to the later type checks, ending in
     * addToCustomUpdateMap.
     */
    protected List<String> systemAssignmentOutcomes = new ArrayList<>();

    @PostConstruct
    protected void postConstruct() {
        String systemAssignmentOutcomesStr = AppContext.getProperty("workflow.systemAssignmentOutcomes");
        if (StringUtils.isNotEmpty(systemAssignmentOutcomesStr)) {
            // Entries are kept exactly as split, spaces included, so "A,B" gives two entries "A"
            // and "B", while "A, B" gives "A" and " B".
            systemAssignmentOutcomes.addAll(Arrays.asList(systemAssignmentOutcomesStr.split(",")));
        }
    }

    @EventListener
    public void afterTransactionCompleted(ThesisEntityLifecycleListener.ThesisAfterTransactionCompletedEvent event) {
        // Boolean.TRUE.equals treats the unset null value as enabled.
        if (Boolean.TRUE.equals(cacheUpdatingDisabled.get())) {
            return;
        }

        Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> updatedEntities = event.getUpdatedEntities();
        // An empty batch returns before the eight-list update map is built.
        if (!updatedEntities.isEmpty()) {
            doCacheUpdate(updatedEntities);
        }
    }

    /**
     * Affects only the calling thread, because the flag is thread-local.
     */
    public void disableCacheUpdating(boolean cacheUpdatingDisabled) {
        this.cacheUpdatingDisabled.set(cacheUpdatingDisabled);
    }

    public void refreshCaches() {
        TaskScheduler cacheScheduler = AppBeans.get("cacheScheduler");
        // Reload runs on the "cacheScheduler" bean, 2000 ms after the TimeSource's current time,
        // not on the caller's thread; each name is resolved as a bean, and names with no bean are
        // skipped.
        cacheScheduler.schedule(() -> {
            for (String cacheName : getCacheNamesToRefresh()) {
                ObjectsCacheController cache = AppBeans.get(cacheName);
                if (cache != null) {
                    cache.reloadCache();
                }
            }
        }, new Date(AppBeans.get(TimeSource.class).currentTimeMillis() + 2000L));
    }

    /**
     * These are bean names used by refreshCaches, not the controller names in the constants that
     * updateCache passes to the cache manager.
     */
    protected List<String> getCacheNamesToRefresh() {
        return Arrays.asList("cardCache", "cardNewCache", "departmentTaskCache", "userSettingsCache",
                "userCache", "overdueAssignmentsCache", "overdueDocAssignmentsCache", "overdueTaskAssignmentsCache");
    }

    protected void doCacheUpdate(Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> transactionalObjects) {
        // The map must be built first: every addToMap call does get(key).add with no null check,
        // so each key it uses must already hold a list.
        Map<String, List<Object>> cacheUpdateMap = buildCacheUpdateMap();
        fillCacheUpdateMap(cacheUpdateMap, transactionalObjects);
        updateCaches(cacheUpdateMap);
    }

    /**
     * The two sets hold cards already queued during this call, one for assignments and one for
     * card infos. The instanceof chain stops at the first match, so an entity matching several
     * types is handled only by the first branch.
     */
    protected void fillCacheUpdateMap(Map<String, List<Object>> cacheUpdateMap,
                                      Collection<ThesisEntityLifecycleListener.EntityWithDirtyFields> transactionalObjects) {
        Set<Object> updatedAssignments = new HashSet<>();
        Set<Object> updatedCardsInfo = new HashSet<>();
        for (ThesisEntityLifecycleListener.EntityWithDirtyFields entityWithDirtyFields : transactionalObjects) {
            Entity<?> entity = entityWithDirtyFields.entity;
            if (entity instanceof Card) {
                fillCacheUpdateMapForCard(cacheUpdateMap, entityWithDirtyFields.dirtyFields, (Card) entity);

            } else if (entity instanceof CardInfo) {
                fillCacheUpdateMapForCardInfo(entity, entityWithDirtyFields.dirtyFields, cacheUpdateMap, updatedCardsInfo);

            } else if (entity instanceof Assignment && !systemAssignmentOutcomes.contains(((Assignment) entity).getOutcome())) {
                fillCacheUpdateMapForAssignment(cacheUpdateMap, updatedAssignments, entityWithDirtyFields.dirtyFields, (Assignment) entity);

            } else if (entity instanceof CardRole) {
                fillCacheUpdateMapForCardRole(cacheUpdateMap, (CardRole) entity);

            } else if (entity instanceof UserSetting) {
                addToMap(entity, cacheUpdateMap, USER_SETTINGS_CACHE);

            } else if (entity instanceof User) {
                addToMap(entity, cacheUpdateMap, USER_CACHE);

            } else if (entity instanceof Employee) {
                fillCacheUpdateMapForEmployee(cacheUpdateMap, entityWithDirtyFields.dirtyFields, (Employee) entity);

            } else if (entity instanceof UserRole) {
                // A role change queues the owning user in the user cache, not the role itself; a
                // role without a user is dropped.
                User u = ((UserRole) entity).getUser();
                if (u != null) {
                    addToMap(u, cacheUpdateMap, USER_CACHE);
                }
            } else {
                addToCustomUpdateMap(entity, cacheUpdateMap);
            }
        }
    }

    protected void fillCacheUpdateMapForCard(Map<String, List<Object>> cacheUpdateMap,
                                             Set<String> dirtyFields,
                                             Card card) {
        // Card deletion refreshes every card cache for its type and also requeues each of its
        // assignments in the matching overdue cache.
        if (dirtyFields.contains("deleteTs")) {
            addToMap(card, cacheUpdateMap);
            // on deletion, refresh the card's assignments in the overdue caches too
            Set<Assignment> assignments = card.getAssignments();
            if (CollectionUtils.isNotEmpty(assignments)) {
                for (Assignment assignment : card.getAssignments()) {
                    addAssignmentInOverdueCacheUpdateMap(cacheUpdateMap, assignment);
                }
            }
        } else {
            // A state change into "New" does not match here and falls through to the
            // registered/isArchivedDoc check. A Task leaving "New" lands in the card, new-card and
            // department-task caches.
            if (dirtyFields.contains("state") && !WfUtils.isCardInState(card, "New")) {
                addToMap(card, cacheUpdateMap);
            } else if (dirtyFields.contains("registered") || dirtyFields.contains("isArchivedDoc")) {
                // Registration or archive-flag changes touch only the new-card cache.
                addToMap(card, cacheUpdateMap, CARD_NEW_CACHE);
            } else {
                // Reached when none of state (outside "New"), registered or isArchivedDoc is
                // dirty; a deleted card gets the full type-based refresh, otherwise a status
                // change updates only the new-card cache.
                if (PersistenceHelper.isDeleted(card)) {
                    addToMap(card, cacheUpdateMap);
                } else if (dirtyFields.contains("status")) {
                    addToMap(card, cacheUpdateMap, CARD_NEW_CACHE);
                }
            }
        }
    }

    protected void fillCacheUpdateMapForAssignment(Map<String, List<Object>> cacheUpdateMap,
                                                   Set<Object> updatedAssignments,
                                                   Set<String> dirtyFields,
                                                   Assignment entity) {
        // The card is queued for all its type-based caches at most once per call via the finished
        // branch; a later finished assignment of the same card takes the else branch and is
        // requeued only if deleted.
        Card card = entity.getCard();
        if (dirtyFields.contains("finished")
                && !updatedAssignments.contains(card)) {

            addToMap(card, cacheUpdateMap);
            updatedAssignments.add(card);
        } else {
            if (PersistenceHelper.isDeleted(entity)) {
                addToMap(card, cacheUpdateMap);
                updatedAssignments.add(card);
            }
        }
        // always add to this cache if it is not system outcome
        addAssignmentInOverdueCacheUpdateMap(cacheUpdateMap, entity);
    }

    protected void fillCacheUpdateMapForCardRole(Map<String, List<Object>> cacheUpdateMap,
                                                 Entity<UUID> entity) {
        // Only Task cards are handled; roles on other card types queue nothing.
        CardRole cr = (CardRole) entity;
        Card card = cr.getCard();
        if (card instanceof Task) {
            // Example: an initiator role on a Task in state "New" updates only the new-card cache;
            // an observer role updates only the card cache, even when deleted.
            if (WfUtils.isCardInState(card, "New")
                    && "10-Initiator".equals(cr.getCode())) {

                addToMap(card, cacheUpdateMap, CARD_NEW_CACHE);
            } else if ("90-Observer".equals(cr.getCode())) {
                addToMap(card, cacheUpdateMap, CARD_CACHE);
            } else if (PersistenceHelper.isDeleted(entity)) {
                addToMap(card, cacheUpdateMap);
            }
        }
    }

    protected void fillCacheUpdateMapForEmployee(Map<String, List<Object>> cacheUpdateMap,
                                                 Set<String> dirtyFields,
                                                 Employee employee) {
        // A deleted employee or a changed avatar refreshes the linked user; an employee without a
        // user is ignored.
        if (PersistenceHelper.isDeleted(employee)
                || dirtyFields.contains("avatar")) {
            User u = employee.getUser();
            if (u != null) {
                addToMap(u, cacheUpdateMap, USER_CACHE);
            }
        }
    }

    /**
     * Empty in this class; reached for every entity no earlier branch matched, including
     * assignments with a system outcome.
     */
    protected void addToCustomUpdateMap(Object transactionalObject,
                                        Map<String, List<Object>> cacheUpdateMap) {
        // custom method for adding objects to map
    }

    /**
     * The argument is cast to Assignment, so only assignments may be passed. Doc cards go to the
     * doc cache, Task cards to the task cache, and anything else, a null card included, to the
     * general overdue cache.
     */
    protected void addAssignmentInOverdueCacheUpdateMap(Map<String, List<Object>> cacheUpdateMap, Object assignment) {
        if (((Assignment) assignment).getCard() instanceof Doc) {
            cacheUpdateMap.get(OVERDUE_DOC_ASSIGNMENTS_CACHE).add(assignment);
        } else if (((Assignment) assignment).getCard() instanceof Task) {
            cacheUpdateMap.get(OVERDUE_TASK_ASSIGNMENTS_CACHE).add(assignment);
        } else {
            cacheUpdateMap.get(OVERDUE_ASSIGNMENTS_CACHE).add(assignment);
        }
    }

    protected void fillCacheUpdateMapForCardInfo(Object entity,
                                                 Set<String> dirtyFields,
                                                 Map<String, List<Object>> cacheUpdateMap,
                                                 Set<Object> updatedCardsInfo) {
        // A card info with no card queues nothing.
        Card card = getCard((CardInfo) entity);
        if (card != null) {
            // A dirty deleteTs queues the card once per call; otherwise the card is queued only if
            // the info itself is deleted, even if already queued.
            if (dirtyFields.contains("deleteTs")
                    && !updatedCardsInfo.contains(card)) {
                addToMap(card, cacheUpdateMap);
                updatedCardsInfo.add(card);
            } else {
                if (PersistenceHelper.isDeleted(entity)) {
                    addToMap(card, cacheUpdateMap);
                    updatedCardsInfo.add(card);
                }
            }
        }
    }

    /**
     * Overridable hook for resolving the card of a card info.
     */
    protected Card getCard(CardInfo info) {
        return info.getCard();
    }

    /**
     * Pushes happen in this fixed order, one controller call per non-empty list.
     */
    protected void updateCaches(Map<String, List<Object>> cacheUpdateMap) {
        updateCache(CARD_CACHE, cacheUpdateMap.get(CARD_CACHE));
        updateCache(CARD_NEW_CACHE, cacheUpdateMap.get(CARD_NEW_CACHE));
        updateCache(DEPARTMENT_TASK_CACHE, cacheUpdateMap.get(DEPARTMENT_TASK_CACHE));
        updateCache(USER_SETTINGS_CACHE, cacheUpdateMap.get(USER_SETTINGS_CACHE));
        updateCache(OVERDUE_ASSIGNMENTS_CACHE, cacheUpdateMap.get(OVERDUE_ASSIGNMENTS_CACHE));
        updateCache(OVERDUE_DOC_ASSIGNMENTS_CACHE, cacheUpdateMap.get(OVERDUE_DOC_ASSIGNMENTS_CACHE));
        updateCache(OVERDUE_TASK_ASSIGNMENTS_CACHE, cacheUpdateMap.get(OVERDUE_TASK_ASSIGNMENTS_CACHE));
        updateCache(USER_CACHE, cacheUpdateMap.get(USER_CACHE));
    }

    protected void updateCache(String cacheName, List<Object> items) {
        // Skips both the manager lookup and the controller call when nothing was collected for
        // this cache.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        ObjectsCacheManagerAPI managerAPI = AppBeans.get("cuba_ObjectsCacheManager");
        // The controller is looked up by the constant name; a name with no registered controller
        // is silently skipped.
        ObjectsCacheController controller = managerAPI.getController(cacheName);
        if (controller != null) {
            // The controller receives its items under the single key "items".
            controller.updateCache(Collections.singletonMap("items", items));
        }
    }

    /**
     * All eight keys are created up front so every addToMap and overdue-routing call finds a list.
     */
    protected Map<String, List<Object>> buildCacheUpdateMap() {
        Map<String, List<Object>> map = new HashMap<>();
        map.put(CARD_CACHE, new ArrayList<>());
        map.put(CARD_NEW_CACHE, new ArrayList<>());
        map.put(DEPARTMENT_TASK_CACHE, new ArrayList<>());
        map.put(OVERDUE_ASSIGNMENTS_CACHE, new ArrayList<>());
        map.put(OVERDUE_DOC_ASSIGNMENTS_CACHE, new ArrayList<>());
        map.put(OVERDUE_TASK_ASSIGNMENTS_CACHE, new ArrayList<>());
        map.put(USER_SETTINGS_CACHE, new ArrayList<>());
        map.put(USER_CACHE, new ArrayList<>());
        return map;
    }

    /**
     * Routes by card type. A Task goes into the card, new-card and department-task lists; a Doc
     * goes into the card and new-card lists; any other Card goes only into the card list. Lists
     * are not deduplicated.
     */
    protected void addToMap(Card item, Map<String, List<Object>> updateMap) {
        updateMap.get(CARD_CACHE).add(item);
        if (item instanceof Task) {
            updateMap.get(CARD_NEW_CACHE).add(item);
            updateMap.get(DEPARTMENT_TASK_CACHE).add(item);
        } else if (item instanceof Doc) {
            updateMap.get(CARD_NEW_CACHE).add(item);
        }
    }

    /**
     * For a Card argument with an explicit cache name this overload is chosen at compile time. It
     * adds to that one list only, with no type-based fan-out.
     */
    protected void addToMap(Card item, Map<String, List<Object>> updateMap, String cacheName) {
        updateMap.get(cacheName).add(item);
    }

    /**
     * Used for non-card entities such as users and user settings; the named key must be one that
     * buildCacheUpdateMap created.
     */
    protected void addToMap(Object item, Map<String, List<Object>> updateMap, String cacheName) {
        updateMap.get(cacheName).add(item);
    }
}
