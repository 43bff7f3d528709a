/*
 * Intercepts service calls and clears all thread-sensitive context through the manager both before
 * and after each call proceeds.
 */
package com.telsaria.thesis.core.sys;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;

public class ThesisServiceInterceptor implements ThreadSensitive.ContextCleaner {

    public static final String NAME = "thesisServiceInterceptor";

    @Inject
    protected ThreadSensitiveManager threadSensitiveManager;

    protected Log log = LogFactory.getLog(getClass());

    protected Object aroundInvoke(ProceedingJoinPoint ctx) throws Throwable {
        // Cleared first, so the call never sees context left behind on a reused thread.
        clearThreadLocals();
        Object result = ctx.proceed();
        // Runs only when proceed returns normally; there is no finally block.
        clearThreadLocals();
        return result;
    }

    protected void clearThreadLocals() {
        threadSensitiveManager.cleanContext();
    }
}
