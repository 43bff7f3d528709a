/*
 * On Java 9 or newer, whose version does not start with "1.", isJavaVersion8AndLess8_40 must
 * return false; older runtimes skip the test.
 */
package com.telsaria.thesis.assistant.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class JavaVersionHelperTest {

    @Test
    void aRuntimeNewerThanJava8IsNotJava8BelowUpdate40() {
        assumeFalse(System.getProperty("java.version").startsWith("1."), "runs on Java 9 or newer");
        assertFalse(JavaVersionHelper.isJavaVersion8AndLess8_40());
    }
}
