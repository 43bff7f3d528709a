/*
 * Builds the external authentication provider on demand: reads the provider class name from
 * TsWebAuthConfig, loads that class through the Spring application context's class loader and
 * instantiates it reflectively with its no-arg constructor.
 */
package com.telsaria.thesis.web.auth;

import com.telsaria.cuba.core.global.Configuration;

import javax.inject.Inject;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("thesis_AuthProviderFactory")
public class AuthProviderFactory {

    @Inject
    protected Configuration configuration;

    @Inject
    protected ApplicationContext applicationContext;

    public ThesisAuthProvider createAuthProvider() {
        TsWebAuthConfig authConfig = configuration.getConfig(TsWebAuthConfig.class);
        String providerClassName = authConfig.getExternalAuthenticationProviderClass();
        ClassLoader classLoader = applicationContext.getClassLoader();
        if (classLoader == null)
            throw new IllegalStateException("Application context class loader is null");
        try {
            Class<?> providerClass = classLoader.loadClass(providerClassName);
            // The loaded class must implement ThesisAuthProvider; otherwise this cast throws
            // ClassCastException, which the catch below does not turn into IllegalStateException.
            return (ThesisAuthProvider) providerClass.newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new IllegalStateException(String.format(
                    "Unable to instantiate cuba_AuthProvider with class '%s'", providerClassName));
        }
    }
}
