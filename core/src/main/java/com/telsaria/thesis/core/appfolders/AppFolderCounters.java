/*
 * Counts cards for application folders using the same Hazelcast query builder that selection uses.
 * Each call feeds the builder meta class, actor, process and state conditions and ends with
 * countWithCardInfoPredicate, which yields a pair of counts. The parameters are declared as
 * commons-collections Predicates, but the builder takes Hazelcast ones. For that reason, the two
 * overloads that accept extra predicates first reject any predicate that is not a Hazelcast one.
 * Each call fetches its own prototype builder.
 */
package com.telsaria.thesis.core.appfolders;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.appfolders.hazelcast.HazelcastCacheOperation;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.Predicate;

/**
 * Объект, осуществляющий подсчет для папок приложения.
 */
@Deprecated
@ManagedBean(AppFolderCounters.NAME)
public class AppFolderCounters {

    public static final String NAME = "thesis_AppFolderCounters";

    public static AppFolderCounters get() {
        return (AppFolderCounters) AppBeans.get(NAME);
    }

    @Deprecated
    /**
     * Посчитать кол-во всех карточек и кол-во карточек с CardInfo пользователя с учетом состояний и процессов.
     * Идентификаторы процессов в ключах, идентификаторы состояний в значениях.
     */
    public Pair<Integer, Integer> count(String metaClass, UUID userId, Map<String, List<String>> procStateConditions, Predicate...additionalPredicates) {
        // The check runs before the builder is fetched, so one wrong predicate fails the whole
        // call with IllegalArgumentException and nothing is queried; an empty varargs array
        // passes.
        for (Predicate additionalPredicate : additionalPredicates) {
            if (!(additionalPredicate instanceof com.hazelcast.query.Predicate)) {
                throw new IllegalArgumentException("Only hazelcast predicates are supported");
            }
        }
        HazelcastCacheOperation hazelcastCacheOperation = (HazelcastCacheOperation) AppBeans.getPrototype("thesis_hazelcastCacheOperation");
        return hazelcastCacheOperation.cardMetaClass(metaClass).userInCurrentActors(userId).processCodesAndStates(procStateConditions)
                .withAdditionalPredicates(Arrays.asList(additionalPredicates)).withHasCardInfoPredicate(userId)
                .countWithCardInfoPredicate();
    }

    /**
     * Takes process codes and states as two separate lists instead of a map from process to
     * states; otherwise it checks and chains the same way.
     */
    @Deprecated
    public Pair<Integer, Integer> count(
            String metaClass, UUID userId, List<String> processCodes,
            List<String> states, Predicate...additionalPredicates) {
        for (Predicate additionalPredicate : additionalPredicates) {
            if (!(additionalPredicate instanceof com.hazelcast.query.Predicate)) {
                throw new IllegalArgumentException("Only hazelcast predicates are supported");
            }
        }
        HazelcastCacheOperation hazelcastCacheOperation = (HazelcastCacheOperation) AppBeans.getPrototype("thesis_hazelcastCacheOperation");
        return hazelcastCacheOperation.cardMetaClass(metaClass).userInCurrentActors(userId).processCodes(processCodes)
                .states(states).withAdditionalPredicates(Arrays.asList(additionalPredicates))
                .withHasCardInfoPredicate(userId).countWithCardInfoPredicate();
    }

    /**
     * Filters by a jBPM process key and states; there are no extra predicates, so no type check is
     * needed.
     */
    @Deprecated
    public Pair<Integer, Integer> count(String metaClass, UUID userId, String jbpmProcessKey, List<String> states) {
        HazelcastCacheOperation hazelcastCacheOperation = (HazelcastCacheOperation) AppBeans.getPrototype("thesis_hazelcastCacheOperation");
        return hazelcastCacheOperation.cardMetaClass(metaClass).userInCurrentActors(userId)
                .jbpmProcessKey(jbpmProcessKey).states(states).withHasCardInfoPredicate(userId).countWithCardInfoPredicate();
    }
}
