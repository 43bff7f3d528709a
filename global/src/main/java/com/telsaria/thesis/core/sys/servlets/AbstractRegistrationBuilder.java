/*
 * Fluent base for registering a servlet or filter with a ServletContext at runtime. Setters store
 * values and return the subclass type T. register then runs checkParams, create and configure in
 * that order, so validation happens before anything is instantiated and configuration works on the
 * object the container returned. Subclasses supply the object creation, their extra checks and
 * their specific settings.
 */
package com.telsaria.thesis.core.sys.servlets;

import com.telsaria.cuba.core.sys.servlet.ServletRegistrationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.Registration;
import javax.servlet.ServletContext;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Contains common logic that is used in all registration builders.
 *
 * @param <E> Implementation of {@link Registration} interface
 */
public abstract class AbstractRegistrationBuilder<E extends Registration, T extends AbstractRegistrationBuilder<E, ?>> {

    /**
     * Filled by the container, and subclasses use these in create(), so builders must be obtained
     * as beans rather than built with new.
     */
    @Inject
    protected ServletRegistrationManager servletRegistrationManager;
    @Inject
    protected ServletConfigFactory servletConfigFactory;

    protected ApplicationContext appCtx;
    protected ServletContext servletCtx;
    protected String name;
    protected String className;
    /**
     * Values build up across withInitParams and withAdditionalInitParam calls, and a later put
     * overwrites an earlier value for the same key.
     */
    protected Map<String, String> initParams = new HashMap<>();
    protected boolean asyncSupported = false;

    protected AbstractRegistrationBuilder() {
    }

    protected AbstractRegistrationBuilder(ApplicationContext appCtx, ServletContext servletCtx) {
        this.appCtx = appCtx;
        this.servletCtx = servletCtx;
    }

    /**
     * The unchecked cast holds because each subclass binds T to itself, as
     * FilterRegistrationBuilder and ServletRegistrationBuilder do.
     */
    @SuppressWarnings("unchecked")
    public T withAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withServletCtx(ServletContext servletCtx) {
        this.servletCtx = servletCtx;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withName(String name) {
        this.name = name;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withClassName(String className) {
        this.className = className;
        return (T) this;
    }

    /**
     * Merges rather than replaces: a null or empty map leaves the existing parameters untouched.
     */
    @SuppressWarnings("unchecked")
    public T withInitParams(Map<String, String> initParams) {
        if (MapUtils.isNotEmpty(initParams)) {
            this.initParams.putAll(initParams);
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withAdditionalInitParam(@Nonnull String name, @Nonnull String value) {
        initParams.put(name, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withAsyncSupported(boolean asyncSupported) {
        this.asyncSupported = asyncSupported;
        return (T) this;
    }

    public E register() {
        checkParams();
        E registration = create();
        configure(registration);
        return registration;
    }

    /**
     * A null context fails with NullPointerException, and an empty name or class name fails with
     * IllegalArgumentException. Subclasses call this first, then add their own mapping checks.
     */
    protected void checkParams() {
        Objects.requireNonNull(appCtx, "Application context is not set");
        Objects.requireNonNull(servletCtx, "Servlet context is not set");
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Name is empty");
        }
        if (StringUtils.isEmpty(className)) {
            throw new IllegalArgumentException("Class name is empty");
        }
    }

    protected abstract E create();

    protected abstract void configure(E registration);
}
