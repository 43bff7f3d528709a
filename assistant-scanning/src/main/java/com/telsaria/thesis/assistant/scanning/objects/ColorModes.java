/*
 * Scan colour modes keyed by a signed integer id. The magnitude gives the bit depth, with -1 and 1
 * as the two black-and-white variants; negative ids are grey or plain black-and-white.
 */
package com.telsaria.thesis.assistant.scanning.objects;

import com.telsaria.thesis.assistant.scanning.Messages;

public enum  ColorModes {
    RGB_8(8),
    GRAY_8(-8),
    RGB_16(16),
    GRAY_16(-16),
    BLACK_AND_WHITE_MAC(1),
    BLACK_AND_WHITE(-1);

    private Integer id;
    ColorModes(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Returns null for any unknown id. Each comparison unboxes id, so a null id throws
     * NullPointerException.
     */
    public static ColorModes fromId(Integer id) {
        if (-1 == id) {
            return BLACK_AND_WHITE;
        }
        else if (1 == id) {
            return BLACK_AND_WHITE_MAC;
        }
        else if (-8 == id) {
            return GRAY_8;
        }
        else if (-16 == id) {
            return GRAY_16;
        }
        else if (8 == id) {
            return RGB_8;
        }
        else if (16 == id) {
            return RGB_16;
        }
        return null;
    }

    @Override
    public String toString() {
        // The display text is looked up by constant name, for example "GRAY_8".
        return Messages.get(this.name());
    }
}
