/*
 * Builds a query over the card cache by appending Hazelcast predicates to the inherited predicates
 * list, one per builder call. The result is read in one of two ways. countWithCardInfoPredicate
 * hands the list to HazelcastCardCache.count, with the card-info predicate as the second argument.
 * select takes the inherited result and keeps only the cards whose ids also come back from a JPQL
 * query built from the extra join and where clauses. Prototype scope gives each caller a new
 * instance, so conditions added by one caller never reach another's query.
 */
package com.telsaria.thesis.core.appfolders.hazelcast;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.thesis.core.appfolders.predicates.CardPredicateFactory;
import com.telsaria.thesis.core.appfolders.predicates.CardStatePredicate;
import com.telsaria.thesis.core.appfolders.predicates.HasAssignmentForUserPredicate;
import com.telsaria.thesis.core.appfolders.predicates.HasCardInfoForUserPredicate;
import com.telsaria.thesis.core.appfolders.predicates.ProcAndStatesPredicate;
import com.telsaria.thesis.core.appfolders.predicates.ProcessCodesPredicate;
import com.telsaria.thesis.core.appfolders.predicates.ProcessKeyPredicate;
import com.telsaria.thesis.core.hazelcast.cache.HazelcastCardCache;
import com.telsaria.thesis.core.hazelcast.operations.AbstractHazelcastCacheOperation;
import com.telsaria.workflow.core.entity.Card;
import com.hazelcast.query.Predicate;
import com.hazelcast.query.Predicates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;

/**
 * Query over the card cache for app folders: the card class, the user among the current actors, process
 * codes and states, the process key; the count of the cards with, beside it, the count of those with a
 * card info of the user. Additional JPQL join and where clauses narrow the selected cards by a query on
 * their ids. Prototype scope: the predicates only accumulate.
 */
@ManagedBean(HazelcastCacheOperation.NAME)
@Scope("prototype")
public class HazelcastCacheOperation<T extends Card> extends AbstractHazelcastCacheOperation<T> {

    /**
     * Bean name under which this prototype is registered and looked up.
     */
    public static final String NAME = "thesis_hazelcastCacheOperation";

    @Inject
    protected CardPredicateFactory cardPredicateFactory;

    @Inject
    protected Persistence persistence;

    /**
     * Entity name used in the JPQL from clause of select; cardMetaClass replaces it.
     */
    protected String metaClassName = "wf$Card";
    /**
     * Stays null until withHasCardInfoPredicate sets it; it is passed to the cache count as a
     * separate argument and is not part of the predicates list.
     */
    protected Predicate cardInfoPredicate;
    protected String joinClause;
    protected String whereClause;

    /**
     * Starts on the card cache; cacheName can switch to another one before counting or selecting.
     */
    public HazelcastCacheOperation() {
        this.cacheName = CounterObject.DEFAULT_CACHE_NAME;
    }

    /**
     * Overridden only to narrow the return type, so a chain can go on to this class's builder
     * methods.
     */
    @Override
    public HazelcastCacheOperation<T> cacheName(String cacheName) {
        this.cacheName = cacheName;
        return this;
    }

    /**
     * Same narrowing of the return type as cacheName.
     */
    @Override
    public HazelcastCacheOperation<T> withAdditionalPredicates(List<Predicate> additionalPredicates) {
        super.withAdditionalPredicates(additionalPredicates);
        return this;
    }

    /**
     * Sets both the entity name for the JPQL in select and a class predicate for the cache query,
     * so the two filters stay on the same entity.
     */
    public HazelcastCacheOperation<T> cardMetaClass(String metaClass) {
        this.metaClassName = metaClass;
        predicates.add((Predicate) cardPredicateFactory.getPredicate(metaClass));
        return this;
    }

    public HazelcastCacheOperation<T> userInCurrentActors(UUID userId) {
        predicates.add(new HasAssignmentForUserPredicate(userId));
        return this;
    }

    /** Cards of any of the processes (codes in the keys) in one of that process's states (the values). */
    public HazelcastCacheOperation<T> processCodesAndStates(Map<String, List<String>> procStateConditions) {
        // A null or empty map adds no condition. For example, {Doc: [New, Approved], Contract:
        // [Signed]} becomes the or-predicate of ProcAndStates(Doc, [New, Approved]) and
        // ProcAndStates(Contract, [Signed]).
        if (procStateConditions != null && !procStateConditions.isEmpty()) {
            List<Predicate> alternatives = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : procStateConditions.entrySet())
                alternatives.add(new ProcAndStatesPredicate(entry.getKey(), entry.getValue()));
            // The alternatives go into the list as a single or-predicate, so any one
            // process-and-states pair is enough for a card to match.
            predicates.add(Predicates.or(alternatives.toArray(new Predicate[0])));
        }
        return this;
    }

    public HazelcastCacheOperation<T> processCodes(List<String> processCodes) {
        // A null or empty list adds no process condition.
        if (processCodes != null && !processCodes.isEmpty())
            predicates.add(new ProcessCodesPredicate(processCodes));
        return this;
    }

    /**
     * A null or empty list adds no state condition.
     */
    public HazelcastCacheOperation<T> states(List<String> states) {
        if (states != null && !states.isEmpty())
            predicates.add(new CardStatePredicate(states));
        return this;
    }

    /**
     * There is no null check here; a ProcessKeyPredicate with a null key matches no card.
     */
    public HazelcastCacheOperation<T> jbpmProcessKey(String jbpmProcessKey) {
        predicates.add(new ProcessKeyPredicate(jbpmProcessKey));
        return this;
    }

    /**
     * Replaces the earlier card-info predicate instead of adding one, so the last user given is
     * the one counted.
     */
    public HazelcastCacheOperation<T> withHasCardInfoPredicate(UUID userId) {
        this.cardInfoPredicate = new HasCardInfoForUserPredicate(userId);
        return this;
    }

    /**
     * Stored as given and inserted into the JPQL text by select.
     */
    public HazelcastCacheOperation<T> withAdditionalJoinClause(String joinClause) {
        this.joinClause = joinClause;
        return this;
    }

    public HazelcastCacheOperation<T> withAdditionalWhereClause(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    /** The number of matching cards and the number of them with a card info of the user. */
    public Pair<Integer, Integer> countWithCardInfoPredicate() {
        // The cache registered under cacheName must be a HazelcastCardCache, otherwise the cast
        // fails.
        HazelcastCardCache cache = (HazelcastCardCache) cacheManagerAPI.getCacheNN(cacheName);
        return cache.count(predicates, cardInfoPredicate);
    }

    @Override
    public Collection<T> select() {
        Collection<T> cards = super.select();
        // && binds tighter than ||, so the cards come back unfiltered when both clauses are blank
        // or when there are no cards; in the second case no query with an empty id list is run.
        if (StringUtils.isBlank(joinClause) && StringUtils.isBlank(whereClause) || cards.isEmpty())
            return cards;
        List<UUID> ids = new ArrayList<>();
        for (T card : cards)
            ids.add(card.getId());
        // With wf$Card, join "join c.proc p" and where "p.code = 'X'", the query is: select c.id
        // from wf$Card c join c.proc p where c.id in :ids and (p.code = 'X'). The parentheses stop
        // an or inside the where clause from escaping the id restriction.
        String query = "select c.id from " + metaClassName + " c "
                + StringUtils.defaultString(joinClause) + " where c.id in :ids"
                + (StringUtils.isBlank(whereClause) ? "" : " and (" + whereClause + ")");
        // The ids go into a hash set, so each lookup below is constant time and duplicate rows
        // from a join collapse into one.
        Set<Object> matching = new HashSet<>(persistence.callInTransaction(em ->
                em.createQuery(query).setParameter("ids", ids).getResultList()));
        // Walks the original collection, so the filtered cards keep the order that super.select
        // gave them.
        List<T> result = new ArrayList<>();
        for (T card : cards) {
            if (matching.contains(card.getId()))
                result.add(card);
        }
        return result;
    }
}
