/*
 * Matches a card whose process code is one of an array of codes. The array form lets writeUTFArray
 * and readUTFArray carry the codes to other nodes as they are.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Matches a card whose process has one of the given codes.
 */
public class ProcessCodesPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    private String[] processCodes;

    /**
     * The collection is copied into a new array, so later changes to the caller's collection do
     * not affect the predicate.
     */
    public ProcessCodesPredicate(Collection<String> processCodes) {
        this.processCodes = processCodes.toArray(new String[0]);
    }

    /**
     * The varargs array is kept as given, without a copy.
     */
    public ProcessCodesPredicate(String... processCodes) {
        this.processCodes = processCodes;
    }

    public ProcessCodesPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        // For codes [Doc, Contract], a card whose process code is Doc matches. A card without a
        // process never matches. The codes are compared with equals.
        return card.getProc() != null && Arrays.asList(processCodes).contains(card.getProc().getCode());
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTFArray(processCodes);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        processCodes = in.readUTFArray();
    }
}
