/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Card;

/** Helpers about card states. */
public final class WfUtils {

    private WfUtils() {
    }

    /**
     * Whether the card is in the state. A card's state is a comma-separated list of states
     * (",A,B,"), as a card may be in several at once.
     */
    public static boolean isCardInState(Card card, String state) {
        String cardState = card.getState();
        if (cardState == null) {
            return false;
        }
        for (String s : cardState.split(",")) {
            if (s.trim().equals(state)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCardInStateList(Card card, String... states) {
        for (String state : states) {
            if (isCardInState(card, state)) {
                return true;
            }
        }
        return false;
    }

    /** Russian-to-Latin transliteration. */
    public static class Translit {
        private static final String[] CYR = {"а", "б", "в", "г", "д", "е", "ё", "ж", "з", "и", "й", "к", "л", "м", "н", "о",
                "п", "р", "с", "т", "у", "ф", "х", "ц", "ч", "ш", "щ", "ъ", "ы", "ь", "э", "ю", "я"};
        private static final String[] LAT = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
                "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

        public static String toTranslit(String text) {
            if (text == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (char c : text.toCharArray()) {
                String lower = String.valueOf(Character.toLowerCase(c));
                int i = java.util.Arrays.asList(CYR).indexOf(lower);
                if (i < 0) {
                    sb.append(c);
                } else if (Character.isUpperCase(c) && !LAT[i].isEmpty()) {
                    sb.append(Character.toUpperCase(LAT[i].charAt(0))).append(LAT[i].substring(1));
                } else {
                    sb.append(LAT[i]);
                }
            }
            return sb.toString();
        }
    }

    /** The card's state without the enclosing commas (",A," gives "A"); null where the card has none. */
    public static String trimState(Card card) {
        String state = card.getState();
        if (state == null) {
            return null;
        }
        int start = state.startsWith(",") ? 1 : 0;
        int end = state.endsWith(",") && state.length() > start ? state.length() - 1 : state.length();
        return state.substring(start, end);
    }

    /**
     * The text as a key that serves as a JPDL name and a message key: Latin letters and digits stay,
     * any other character becomes "_" and its hex code ("Ok done" gives "Ok_20done").
     */
    public static String encodeKey(String key) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : key.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append('_').append(Integer.toHexString(c));
            }
        }
        return sb.toString();
    }
}
