package com.telsaria.thesis.web.voice.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Spoken number words turned into digits before a voice command is matched. */
class VoiceControlUtilsTest {

    @Test
    void aWordEndingInANumberWordIsKept() {
        assertEquals("опять 2 ", VoiceControlUtils.replaceWordNumbersByDigits("опять два"));
    }
}
