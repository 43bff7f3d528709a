/*
 * Checks that AuthProviderFactory creates whichever class
 * cuba.web.externalAuthenticationProviderClass names at the time of each call. It also checks that
 * an unknown class name ends in an IllegalStateException whose message names that class.
 */
package com.telsaria.thesis.web.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.sys.AppContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class AuthProviderFactoryTest {

    private static final String PROVIDER_CLASS = "cuba.web.externalAuthenticationProviderClass";

    private final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(ConfigurationImpl.class, AuthProviderFactory.class);

    @AfterEach
    void tearDown() {
        // AppContext properties are static and outlive the test, so the provider class is cleared
        // before the context closes.
        AppContext.setProperty(PROVIDER_CLASS, null);
        context.close();
    }

    @Test
    void createsTheConfiguredProviderAndRefusesAnUnknownClass() {
        AuthProviderFactory factory = context.getBean(AuthProviderFactory.class);

        // The same factory is reused for all three settings, which shows the property is read on
        // each call, not once.
        AppContext.setProperty(PROVIDER_CLASS, JespaAuthProvider.class.getName());
        assertTrue(factory.createAuthProvider() instanceof JespaAuthProvider);

        AppContext.setProperty(PROVIDER_CLASS, ThesisLdapAuthProvider.class.getName());
        assertTrue(factory.createAuthProvider() instanceof ThesisLdapAuthProvider);

        AppContext.setProperty(PROVIDER_CLASS, "com.telsaria.thesis.web.auth.NoSuchProvider");
        IllegalStateException e = assertThrows(IllegalStateException.class, factory::createAuthProvider);
        assertTrue(e.getMessage().contains("NoSuchProvider"));
    }
}
