/*
 * Checks that OperatorEdmToolsImpl passwords round-trip through encryptPassword and
 * decryptPassword, both with the default key and with a key set in the application property. The
 * two keys must give different cipher text.
 */
package com.telsaria.thesis.core.app.legaldoc;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.sys.AppContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OperatorEdmToolsImplTest {

    @AfterEach
    void clear() {
        // The key set by the test is removed after each test, so it does not leak into other
        // tests.
        AppContext.setProperty("thesis.operatorEdm.passwordKey", null);
    }

    @Test
    void passwordsAreEncryptedWithTheConfiguredKey() {
        OperatorEdmToolsImpl tools = new OperatorEdmToolsImpl();
        tools.configuration = new ConfigurationImpl();
        String withDefaultKey = tools.encryptPassword("secret");
        assertEquals("secret", tools.decryptPassword(withDefaultKey));

        // Set after the first encryption, so the test relies on the key being read on each call
        // through the configuration.
        AppContext.setProperty("thesis.operatorEdm.passwordKey", "0123456789abcdef");
        String withOwnKey = tools.encryptPassword("secret");
        assertNotEquals(withDefaultKey, withOwnKey);
        assertEquals("secret", tools.decryptPassword(withOwnKey));
    }
}
