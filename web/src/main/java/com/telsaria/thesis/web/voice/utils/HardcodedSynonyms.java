/*
 * Holds fixed groups of phrases in which every member counts as a synonym of every other, and
 * returns the whole group for any one of its phrases.
 */
package com.telsaria.thesis.web.voice.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class HardcodedSynonyms {
    static final List<List<String>> fullyConnectedSynonyms =
            Arrays.asList(
                    Arrays.asList(
                        "ok", "ок", "OK", "ОК", "да", "о'кей", "о' кей", "о'кей"
                    ),
                    Arrays.asList(
                        "сделай задачу", "создай задачу", "создать задачу", "новая задача"
                    ),
                    Arrays.asList(
                            "сделай документ", "создай документ", "создать документ", "новый документ"
                    ),
                    Arrays.asList(
                            "сделай договор", "создай договор", "создать договор", "новый договор"
                    ),
                    Arrays.asList(
                            "вид", "авито", "гид", "вита", "гриб"
                    )
            );

    static final Map<String, List<String>> synonymsMap;

    static {
        // Maps each phrase to its own group list, so a phrase repeated inside a group simply maps
        // to the same list. Lookups are exact and case-sensitive: "ok" and "OK" are both keys, but
        // "Ok" finds nothing.
        Map<String, List<String>> map = new HashMap<>();
        for (List<String> synonymList : fullyConnectedSynonyms) {
            for (String s : synonymList) {
                map.put(s, synonymList);
            }
        }
        synonymsMap = map;
    }

    /**
     * Returns the shared fixed-size group list when the value is a key, or otherwise a singleton
     * list holding just the value.
     */
    public static List<String> getSynonyms(String value) {
        return Optional.ofNullable(synonymsMap.get(value))
                .orElse(Collections.singletonList(value));
    }
}
