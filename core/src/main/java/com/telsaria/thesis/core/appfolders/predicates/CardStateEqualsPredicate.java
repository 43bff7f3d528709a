/*
 * Matches a card state against a wanted state, either exactly or as one entry of a comma-separated
 * state string. It does this by overriding the base class's per-state comparison.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import java.util.List;

public class CardStateEqualsPredicate
        extends AbstractCardStatePredicate
{
    public CardStateEqualsPredicate(List<String> states) {
        super(states);
    }

    public CardStateEqualsPredicate(String... states) {
        super(states);
    }

    public CardStateEqualsPredicate() {
        super();
    }

    @Override
    protected boolean stateMatches(String cardState, String state) {
        return cardState.equals(state) || equalsWithCommas(cardState, state);
    }

    public boolean equalsWithCommas(String cardState, String state) {
        // scans the comma-separated card state for an entry equal to the given state
        int cl = cardState.length() - 1;
        int sl = state.length() - 1;
        // A wanted state longer than the card state cannot be one of its entries.
        if (sl > cl) return false;
        int cIdx = 1;
        int sIdx = 0;
        char cChar = cardState.charAt(cIdx);
        char sChar = state.charAt(sIdx);
        while(cIdx < cl && sIdx < sl) {
            // On a mismatch or a comma, sIdx is set to -1 and becomes 0 after the increments
            // below, and cIdx jumps to the next space. Comparison then restarts just after that
            // space, or fails at the end of cardState.
            if (cChar != sChar || cChar == ','){
                sIdx = -1;
                while (cIdx < cl && cardState.charAt(cIdx) != ' ')
                    cIdx++;
                if (cIdx == cl)
                    return false;
            }
            cIdx++;
            cChar = cardState.charAt(cIdx);
            sIdx++;
            sChar = state.charAt(sIdx);
        }
        // The match needs all of state consumed before the end of cardState, equal last
        // characters, and a comma right after them.
        return cIdx != cl && sIdx == sl && cardState.charAt(cIdx+1) == ',' && cChar == sChar;
     }
}
