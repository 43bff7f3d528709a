package com.telsaria.thesis.core.appfolders.predicates;

import java.util.List;

/**
 * Matches a card that is in any of the given states.
 */
public class CardStatePredicate extends AbstractCardStatePredicate {
    private static final long serialVersionUID = 1L;

    public CardStatePredicate(List<String> states) {
        super(states);
    }

    public CardStatePredicate() {
        super();
    }
}
