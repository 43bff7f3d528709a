package com.telsaria.thesis.core.appfolders.hazelcast;

import com.telsaria.cuba.core.entity.AppFolder;
import com.hazelcast.query.Predicate;

import java.io.Serializable;

/**
 * One app folder's counter in a batch count over a Hazelcast cache. Counters of one group share the
 * aggregator predicate, which the map filters by; each counter then counts the entries matching its own
 * predicate, and among them those matching the amplifying predicate (e.g. cards with a card info of the
 * user), which give the folder its reminder style. An immediate counter was counted by its script and
 * takes no part in the batch.
 */
public class CounterObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_CACHE_NAME = "CardCache";

    public static final String REMIND_STYLE = "cardremind";

    protected String cacheName = DEFAULT_CACHE_NAME;
    protected String groupId;
    protected Predicate aggregatorPredicate;
    protected Predicate predicate;
    protected Predicate amplifyingPredicate;
    protected boolean immediate;

    protected int quantity;
    protected int amplifiedQuantity;

    protected transient AppFolder folder;

    public CounterObject(AppFolder folder, String groupId, Predicate aggregatorPredicate, Predicate predicate,
                         Predicate amplifyingPredicate) {
        this.folder = folder;
        this.groupId = groupId;
        this.aggregatorPredicate = aggregatorPredicate;
        this.predicate = predicate;
        this.amplifyingPredicate = amplifyingPredicate;
    }

    /** A copy with the predicates and no counts, for an aggregator. */
    public CounterObject copy() {
        CounterObject copy = new CounterObject(null, groupId, aggregatorPredicate, predicate, amplifyingPredicate);
        copy.cacheName = cacheName;
        copy.immediate = immediate;
        return copy;
    }

    /** Counts the entry when it matches this counter's predicate. */
    @SuppressWarnings("unchecked")
    public void accumulate(java.util.Map.Entry entry) {
        if (predicate != null && !predicate.apply(entry))
            return;
        quantity++;
        if (amplifyingPredicate != null && amplifyingPredicate.apply(entry))
            amplifiedQuantity++;
    }

    /** Puts the counts into the folder: the quantity and, where some entries matched the amplifying predicate, the reminder style. */
    public void updateFolder() {
        if (folder == null)
            return;
        folder.setQuantity(quantity);
        folder.setItemStyle(amplifiedQuantity > 0 ? REMIND_STYLE : null);
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getGroupId() {
        return groupId;
    }

    public Predicate getAggregatorPredicate() {
        return aggregatorPredicate;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getAmplifiedQuantity() {
        return amplifiedQuantity;
    }

    public void setAmplifiedQuantity(int amplifiedQuantity) {
        this.amplifiedQuantity = amplifiedQuantity;
    }

    public AppFolder getFolder() {
        return folder;
    }
}
