/*
 * Checks that processTemplate replaces each ${name} with its value from the map, and replaces a
 * name the map lacks with nothing.
 */
package com.telsaria.thesis.core.entity;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComplexVoiceCommandTest {

    @Test
    void aParameterWithoutValueLeavesNothingInItsPlace() {
        ComplexVoiceCommand command = new ComplexVoiceCommand();
        command.setCommandTemplate("open ${kind} number ${number}");

        // "number" is not in the map, so the text ends after the space that preceded its
        // placeholder.
        assertEquals("open tasks number ", command.processTemplate(Collections.singletonMap("kind", "tasks")));
    }
}
