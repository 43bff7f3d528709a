/*
 * Counts cards in the objects cache named CardCache for a user by building predicates and handing
 * them to that cache's count. Every overload starts from a user-assignment predicate and an entity
 * class predicate. The class predicate is looked up by metaclass name through CardPredicateFactory
 * or built from a given Class. The AndCardInfo variants also add a card-info predicate for the
 * same user. Process filtering comes as one process key, a list of process codes, or a map of
 * process to states; the first three pairs of methods also take the states as varargs.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.cuba.core.app.cache.ObjectsCacheInstance;
import com.telsaria.cuba.core.app.cache.ObjectsCacheManagerAPI;
import com.telsaria.cuba.core.global.AppBeans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.Predicate;

@Deprecated
public class AppfoldersHelper {

    /**
     * Both beans are fetched once, when the class initializes, and shared by every call.
     */
    private static ObjectsCacheManagerAPI managerAPI = AppBeans.get("cuba_ObjectsCacheManager");
    private static CardPredicateFactory cardPredicateFactory = AppBeans.get(CardPredicateFactory.NAME);

	/**
	 * A null process key leaves the process predicate out; any other key, even an empty string,
	 * adds a ProcessKeyPredicate. The states go to one CardStatePredicate as a list.
	 */
	public static int getCountCardHasAssignment(UUID userId, String cardMetaName, String jbpmProcessKey, String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        HasAssignmentForUserPredicate hasAssigmentForUser = new HasAssignmentForUserPredicate(userId);
        CardStatePredicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        if (jbpmProcessKey == null) {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssigmentForUser,
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssigmentForUser,
                    new ProcessKeyPredicate(jbpmProcessKey),
                    cardStatesPredicate
            );
        }
		return count;
	}

	/**
	 * Same as the method above, with a HasCardInfoForUserPredicate for the same user added between
	 * the assignment and process predicates.
	 */
	public static int getCountCardHasAssignmentAndCardInfo(UUID userId, String cardMetaName, String jbpmProcessKey, String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        HasAssignmentForUserPredicate hasAssigmentForUser = new HasAssignmentForUserPredicate(userId);
        HasCardInfoForUserPredicate hasCardInfoForUser = new HasCardInfoForUserPredicate(userId);
        CardStatePredicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        if (jbpmProcessKey == null) {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssigmentForUser,
                    hasCardInfoForUser,
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssigmentForUser,
                    hasCardInfoForUser,
                    new ProcessKeyPredicate(jbpmProcessKey),
                    cardStatesPredicate
            );
        }
		return count;
	}

	/**
	 * Differs from the process-key overload only in the type of the third parameter, so a literal
	 * null there fails to compile as ambiguous; cast it to pick one.
	 */
	public static int getCountCardHasAssignment(UUID userId, String cardMetaName, List<String> processCodes, String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        Predicate hasAssignmentForUser = new HasAssignmentForUserPredicate(userId);
        Predicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        // Unlike the process-key form, an empty list is treated like null, and no process
        // predicate is added.
        if (processCodes != null && !processCodes.isEmpty()) {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssignmentForUser,
                    new ProcessCodesPredicate(processCodes),
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssignmentForUser,
                    cardStatesPredicate
            );
        }
		return count;
	}

	public static int getCountCardHasAssignmentAndCardInfo(UUID userId, String cardMetaName, List<String> processCodes,
                                                           String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        Predicate hasAssignmentForUser = new HasAssignmentForUserPredicate(userId);
        Predicate hasCardInfoForUser = new HasCardInfoForUserPredicate(userId);
        Predicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        if (processCodes != null && !processCodes.isEmpty()) {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssignmentForUser,
                    hasCardInfoForUser,
                    new ProcessCodesPredicate(processCodes),
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    createCardPredicate(cardMetaName),
                    hasAssignmentForUser,
                    hasCardInfoForUser,
                    cardStatesPredicate
            );
        }
		return count;
	}

	/**
	 * Takes the Java class directly and builds a new ClassCastPredicate on each call instead of
	 * using the cached one from CardPredicateFactory.
	 */
	public static int getCountCardHasAssignment(UUID userId, Class<?> clazz, List<String> processCodes, String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        Predicate hasAssignmentForUser = new HasAssignmentForUserPredicate(userId);
        Predicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        if (processCodes != null && !processCodes.isEmpty()) {
            count = cardCache.count(
                    new ClassCastPredicate(clazz),
                    hasAssignmentForUser,
                    new ProcessCodesPredicate(processCodes),
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    new ClassCastPredicate(clazz),
                    hasAssignmentForUser,
                    cardStatesPredicate
            );
        }
		return count;
	}

	public static int getCountCardHasAssignmentAndCardInfo(UUID userId, Class<?> clazz, List<String> processCodes,
                                                           String... states) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        Predicate hasAssignmentForUser = new HasAssignmentForUserPredicate(userId);
        Predicate hasCardInfoForUser = new HasCardInfoForUserPredicate(userId);
        Predicate cardStatesPredicate = new CardStatePredicate(Arrays.asList(states));

        int count;
        if (processCodes != null && !processCodes.isEmpty()) {
            count = cardCache.count(
                    new ClassCastPredicate(clazz),
                    hasAssignmentForUser,
                    hasCardInfoForUser,
                    new ProcessCodesPredicate(processCodes),
                    cardStatesPredicate
            );
        } else {
            count = cardCache.count(
                    new ClassCastPredicate(clazz),
                    hasAssignmentForUser,
                    hasCardInfoForUser,
                    cardStatesPredicate
            );
        }
		return count;
	}

    /**
     * Adds one ProcAndStatesPredicate per map entry, in the map's iteration order. An empty map
     * leaves only the assignment and class predicates, and a null map throws NullPointerException.
     */
    public static int getCountCardHasAssignment(UUID userId, Class<?> clazz, Map<String, List<String>> procStateConditions) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        List<Predicate> selectors = new ArrayList<>();
        selectors.add(new HasAssignmentForUserPredicate(userId));
        selectors.add(new ClassCastPredicate(clazz));
        for (Map.Entry<String, List<String>> procStateCondition : procStateConditions.entrySet()) {
            selectors.add(new ProcAndStatesPredicate(procStateCondition.getKey(), procStateCondition.getValue()));
        }

        return cardCache.count(selectors.toArray(new Predicate[selectors.size()]));
    }

    public static int getCountCardHasAssignmentAndCardInfo(UUID userId, Class<?> clazz, Map<String, List<String>> procStateConditions) {
        ObjectsCacheInstance cardCache = managerAPI.getCache("CardCache");

        List<Predicate> selectors = new ArrayList<>();
        selectors.add(new HasAssignmentForUserPredicate(userId));
        selectors.add(new ClassCastPredicate(clazz));
        for (Map.Entry<String, List<String>> procStateCondition : procStateConditions.entrySet()) {
            selectors.add(new ProcAndStatesPredicate(procStateCondition.getKey(), procStateCondition.getValue()));
        }
        // Here the card-info predicate is added last, after the per-process ones, while the other
        // AndCardInfo methods place it right after the assignment predicate.
        selectors.add(new HasCardInfoForUserPredicate(userId));

        return cardCache.count(selectors.toArray(new Predicate[selectors.size()]));
    }

    private static Predicate createCardPredicate(String cardMetaName) {
        // Repeated calls with the same metaclass name normally reuse one cached predicate from the
        // factory.
        return cardPredicateFactory.getPredicate(cardMetaName);
    }
}
