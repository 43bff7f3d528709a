/*
 * Sorts Card objects. COMING_DATE compares the long returned by getCommingDateDate, smaller first.
 * accending passes its arguments through unchanged, descending swaps them to reverse any
 * comparator, and getComparator chains constants so a later one decides only when the earlier ones
 * tie.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminderfx.data.Card;

import java.util.Comparator;

public enum CardComparator implements Comparator<Card>{

    COMING_DATE {
        @Override
        public int compare(final Card o1, final Card o2) {
            // Long.compare gives the sign without subtracting, so values far apart cannot
            // overflow.
            return Long.compare(o1.getCommingDateDate(), o2.getCommingDateDate());
        }
    };

    public static Comparator<Card> accending(final Comparator<Card> other) {
        return new Comparator<Card>() {
            @Override
            public int compare(final Card o1, final Card o2) {
                return other.compare(o1, o2);
            }
        };
    }

    public static Comparator<Card> descending(final Comparator<Card> other) {
        return new Comparator<Card>() {
            @Override
            public int compare(final Card o1, final Card o2) {
                // Swapping o1 and o2 reverses the order, e.g. 5 against 9 now returns a positive
                // value.
                return other.compare(o2, o1);
            }
        };
    }

    public static Comparator<Card> getComparator(final CardComparator... multipleOptions) {
        return new Comparator<Card>() {
            @Override
            public int compare(final Card o1, final Card o2) {
                for (CardComparator option : multipleOptions) {
                    int result = option.compare(o1, o2);
                    if (result != 0) {
                        return result;
                    }
                }
                // Reached when every option ties, or when no options were passed at all.
                return 0;
            }
        };
    }

}
