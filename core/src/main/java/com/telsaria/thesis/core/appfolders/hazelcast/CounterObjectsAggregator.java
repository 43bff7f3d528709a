package com.telsaria.thesis.core.appfolders.hazelcast;

import com.hazelcast.aggregation.Aggregator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Counts the entries of a cache map for several counters at once, on copies of the counters (the
 * aggregator travels to the members); {@link #copyQuantity} puts the counts back onto the originals.
 */
public class CounterObjectsAggregator<I extends Map.Entry> extends Aggregator<I, List<CounterObject>> {

    private static final long serialVersionUID = 1L;

    protected final List<CounterObject> counters = new ArrayList<>();

    public CounterObjectsAggregator(List<CounterObject> counterObjects) {
        for (CounterObject counterObject : counterObjects)
            counters.add(counterObject.copy());
    }

    @Override
    public void accumulate(I input) {
        for (CounterObject counter : counters)
            counter.accumulate(input);
    }

    @Override
    public void combine(Aggregator aggregator) {
        List<CounterObject> other = ((CounterObjectsAggregator<?>) aggregator).counters;
        for (int i = 0; i < counters.size(); i++) {
            CounterObject counter = counters.get(i);
            counter.setQuantity(counter.getQuantity() + other.get(i).getQuantity());
            counter.setAmplifiedQuantity(counter.getAmplifiedQuantity() + other.get(i).getAmplifiedQuantity());
        }
    }

    @Override
    public List<CounterObject> aggregate() {
        return counters;
    }

    /** Copies the counts of the aggregated counters onto the counters of the same positions. */
    public static void copyQuantity(List<CounterObject> result, List<CounterObject> counterObjects) {
        for (int i = 0; i < counterObjects.size(); i++) {
            counterObjects.get(i).setQuantity(result.get(i).getQuantity());
            counterObjects.get(i).setAmplifiedQuantity(result.get(i).getAmplifiedQuantity());
        }
    }
}
