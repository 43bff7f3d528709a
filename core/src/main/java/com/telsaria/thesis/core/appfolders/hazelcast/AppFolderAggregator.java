package com.telsaria.thesis.core.appfolders.hazelcast;

import com.telsaria.bali.datastruct.Pair;
import com.hazelcast.aggregation.Aggregator;
import com.hazelcast.query.Predicate;

import java.util.Map;

/**
 * Counts the entries a cache map gives it (those matching the query's predicate) and, among them, those
 * matching the amplifying predicate: the pair (all, amplified).
 */
public class AppFolderAggregator<I extends Map.Entry> extends Aggregator<I, Pair<Integer, Integer>> {

    private static final long serialVersionUID = 1L;

    protected final Predicate amplifyingPredicate;
    protected int count;
    protected int amplifiedCount;

    public AppFolderAggregator(Predicate amplifyingPredicate) {
        this.amplifyingPredicate = amplifyingPredicate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accumulate(I input) {
        count++;
        if (amplifyingPredicate == null || amplifyingPredicate.apply(input))
            amplifiedCount++;
    }

    @Override
    public void combine(Aggregator aggregator) {
        AppFolderAggregator<?> other = (AppFolderAggregator<?>) aggregator;
        count += other.count;
        amplifiedCount += other.amplifiedCount;
    }

    @Override
    public Pair<Integer, Integer> aggregate() {
        return new Pair<>(count, amplifiedCount);
    }
}
