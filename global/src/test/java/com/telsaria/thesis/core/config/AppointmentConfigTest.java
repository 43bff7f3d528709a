/*
 * Checks AppointmentConfig as ConfigurationImpl builds it from application properties. It returns
 * defaults when nothing is set and a parsed list when the property is set, and its setters write
 * back into AppContext properties.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.sys.AppContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class AppointmentConfigTest {

    @AfterEach
    void clear() {
        // Both properties are cleared after each test, so set or written values do not carry over.
        AppContext.setProperty("appointments.enabled", null);
        AppContext.setProperty("appointments.allowedCardTypes", null);
    }

    @Test
    void answersFromDefaultsWhenNoPropertyIsSet() {
        AppointmentConfig config = new ConfigurationImpl().getConfig(AppointmentConfig.class);

        assertTrue(config.getEnabled());
        // The default allowed list holds six card types, in this order.
        assertEquals(Arrays.asList("df$SimpleDoc", "df$Contract", "df$MeetingDoc", "tm$Task", "df$AccountDoc", "df$PackageDoc"),
                config.getAllowedCardTypes());
    }

    @Test
    void answersFromApplicationPropertiesAndWritesThroughSetters() {
        // List items in this property are separated by '|'.
        AppContext.setProperty("appointments.allowedCardTypes", "df$SimpleDoc|tm$Task");
        AppointmentConfig config = new ConfigurationImpl().getConfig(AppointmentConfig.class);

        assertEquals(Arrays.asList("df$SimpleDoc", "tm$Task"), config.getAllowedCardTypes());

        // The setter stores the string "false" in the property, and the getter reads that value
        // back.
        config.setEnabled(false);
        assertEquals("false", AppContext.getProperty("appointments.enabled"));
        assertFalse(config.getEnabled());
    }
}
