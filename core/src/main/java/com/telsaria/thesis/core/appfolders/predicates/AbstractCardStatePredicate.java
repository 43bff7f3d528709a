/*
 * Base for predicates that accept a Card when any part of its comma-separated state string equals
 * one of the configured states; subclasses can change the comparison in stateMatches. The states
 * travel through Hazelcast as a UTF string array.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCardStatePredicate extends PredicateAdapter {
    private static final long serialVersionUID = -3320328240477494304L;

    protected String[] states;

    public AbstractCardStatePredicate(List<String> states) {
        this.states = states.toArray(new String[0]);
        validate();
    }

    /**
     * The caller's array is kept, not copied, so later changes to it show in the predicate.
     */
    public AbstractCardStatePredicate(String... states) {
        this.states = states;
        validate();
    }

    protected void validate() {
        for (String state : states) {
            if (state == null) {
                throw new IllegalArgumentException("CardStatePredicate does not allow null states");
            }
        }
	}

    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        String cardState = card.getState();
        if (cardState == null) {
            return false;
        }
        // StringUtils.split drops empty tokens and each part is trimmed, but configured states are
        // not. State ",new, inWork" yields "new" and "inWork", so states {"inWork"} match. A null
        // card state, or no configured states, gives false.
        String[] cardStates = StringUtils.split(cardState, ',');
        List<String> predicateStates = Arrays.asList(this.states);
        return Arrays.stream(cardStates).map(String::trim)
                .anyMatch(cs -> predicateStates.stream().anyMatch(s -> stateMatches(cs, s)));
    }

    /** Whether the card's state is the state sought; a subclass may match otherwise. */
    protected boolean stateMatches(String cardState, String state) {
        return cardState.equals(state);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeUTFArray(states);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        this.states = in.readUTFArray();
    }
}
