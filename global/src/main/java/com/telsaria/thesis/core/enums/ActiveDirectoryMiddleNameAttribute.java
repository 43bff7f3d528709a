/*
 * Pairs a directory attribute name with a word number. The id joins the two so that the two
 * constants sharing the displayName attribute still get distinct ids.
 */
package com.telsaria.thesis.core.enums;

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import org.apache.commons.lang.ObjectUtils;

public enum ActiveDirectoryMiddleNameAttribute implements EnumClass<String> {
    MIDDLE_NAME("middleName", -1),
    INITIALS("initials", -1),
    DISPLAY_NAME_2("displayName", 2),
    DISPLAY_NAME_3("displayName", 3);

    private final String name;
    private final int wordNumber;

    ActiveDirectoryMiddleNameAttribute(String name, int wordNumber) {
        this.name = name;
        this.wordNumber = wordNumber;
    }

    @Override
    public String getId() {
        // Concatenates the name and the number: INITIALS gives "initials-1" and DISPLAY_NAME_3
        // gives "displayName3".
        return name + wordNumber;
    }

    public static ActiveDirectoryMiddleNameAttribute fromId(String id) {
        for (ActiveDirectoryMiddleNameAttribute value : values()) {
            // ObjectUtils.equals tolerates a null id, which then matches no constant and falls
            // through to the null return.
            if (ObjectUtils.equals(value.getId(), id)) {
                return value;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getWordNumber() {
        return wordNumber;
    }
}
