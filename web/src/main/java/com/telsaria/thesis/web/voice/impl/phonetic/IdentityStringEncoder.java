package com.telsaria.thesis.web.voice.impl.phonetic;

import org.apache.commons.codec.StringEncoder;

/**
 * Simple identity string encoder - it only returns passed argument without any changes.
 */
public class IdentityStringEncoder implements StringEncoder {
    @Override
    public String encode(String source) {
        return source;
    }

    @Override
    public Object encode(Object source) {
        return source;
    }
}
