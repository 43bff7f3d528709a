/*
 * Selects Card entities through a Hazelcast cache query builder fetched from AppBeans on each
 * call. Each public operation has a shorter overload that passes null join and where clauses. The
 * full overloads chain all their conditions onto the builder and end with select().
 */
package com.telsaria.thesis.core.appfolders;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.appfolders.hazelcast.HazelcastCacheOperation;
import com.telsaria.workflow.core.entity.Card;
import com.hazelcast.query.Predicate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Объект, осуществляющий селект по папкам приложения.
 */
@Component(AppFolderCardsSelector.NAME)
public class AppFolderCardsSelector {

    public static final String NAME = "thesis_appFolderCardsSelector";

    /**
     * Static lookup of this bean by NAME from the AppBeans container.
     */
    public static AppFolderCardsSelector get() {
        return (AppFolderCardsSelector) AppBeans.get(NAME);
    }

    public Collection<Card> selectCardsByProcessAndState(String metaClass, UUID userId, Map<String, List<String>> procStateConditions) {
        return selectCardsByProcessAndState(metaClass, userId, procStateConditions, null, null);
    }

    /**
     * Restricts cards by meta class, by the user being among the current actors, and by the map of
     * process codes to states, then applies the optional extra join and where clauses.
     */
    public Collection<Card> selectCardsByProcessAndState(String metaClass, UUID userId, Map<String, List<String>> procStateConditions,
                                                         @Nullable String joinClause, @Nullable String whereClause) {

        // A new prototype builder is fetched per call, so conditions set here stay with this
        // query.
        HazelcastCacheOperation<Card> hazelcastCacheOperation = (HazelcastCacheOperation) AppBeans.getPrototype("thesis_hazelcastCacheOperation");
        return hazelcastCacheOperation
                .cardMetaClass(metaClass)
                .userInCurrentActors(userId)
                .processCodesAndStates(procStateConditions)
                .withAdditionalJoinClause(joinClause)
                .withAdditionalWhereClause(whereClause)
                .select();
    }

    public Collection<Card> selectCardsByPredicates(List<Predicate> predicates, String cacheName) {
        return selectCardsByPredicates(predicates, cacheName, null, null);
    }

    /**
     * Queries the named cache with only the caller's predicates and the optional clauses. Unlike
     * selectCardsByProcessAndState, this adds no meta class, actor or state filter.
     */
    public Collection<Card> selectCardsByPredicates(List<Predicate> predicates, String cacheName,
                                                    @Nullable String joinClause, @Nullable String whereClause) {

        HazelcastCacheOperation<Card> hazelcastCacheOperation = (HazelcastCacheOperation) AppBeans.getPrototype("thesis_hazelcastCacheOperation");
        return hazelcastCacheOperation.cacheName(cacheName)
                .withAdditionalPredicates(predicates)
                .withAdditionalWhereClause(whereClause)
                .withAdditionalJoinClause(joinClause)
                .select();
    }
}
