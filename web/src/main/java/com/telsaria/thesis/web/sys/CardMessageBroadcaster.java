/*
 * Application-wide bean that pushes new card comments to UI listeners. checkNewMessages runs only
 * when the app is started and push is enabled. It logs in as the configured anonymous user with
 * trusted-client credentials, fetches new comments under that session, and broadcasts each one. It
 * then logs out and restores the caller's security context. broadcast hands each listener its own
 * task on a single background thread, so listeners are called off the caller's thread, one at a
 * time, in submission order.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationDetails;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.WebConfig;
import com.telsaria.cuba.web.sys.remoting.LocalServiceAccessException;
import com.telsaria.thesis.core.app.CardCommentService;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.thesis.web.config.TezisWebConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component(CardMessageBroadcaster.NAME)
public class CardMessageBroadcaster implements Serializable {

    public static final String NAME = "thesis_CardMessageBroadcaster";

    protected static final Logger log = Logger.getLogger(CardMessageBroadcaster.class);

    @Inject
    protected CardCommentService cardCommentService;

    @Inject
    protected TezisWebConfig tezisWebConfig;

    @Inject
    protected AuthenticationService loginService;

    /**
     * With one worker thread, a slow or blocking listener delays delivery to every listener queued
     * after it.
     */
    protected ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The set is backed by a WeakHashMap, so a listener that nothing else references can drop out
     * without unregister being called. The set is not thread-safe itself, so every access goes
     * through the synchronized methods.
     */
    protected Set<CardCommentBroadcastListener> broadcastListeners = Collections.newSetFromMap(new WeakHashMap<CardCommentBroadcastListener, Boolean>());

    public static interface CardCommentBroadcastListener {
        void receiveBroadcast(TsCardComment comment);
    }

    public synchronized void register(CardCommentBroadcastListener listener) {
        broadcastListeners.add(listener);
    }

    public synchronized void unregister(CardCommentBroadcastListener listener) {
        broadcastListeners.remove(listener);
    }

    public synchronized void broadcast(final TsCardComment comment) {
        // Iteration holds this object's lock, so register and unregister wait until all tasks are
        // queued. Each queued task keeps a strong reference to its listener until it runs.
        for (final CardCommentBroadcastListener listener : broadcastListeners) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    listener.receiveBroadcast(comment);
                }
            });
        }
    }

    public void checkNewMessages() {
        if (AppContext.isStarted() &&
                AppBeans.get(Configuration.class).getConfig(WebConfig.class).getPushEnabled()) {
            //authenticate as the anonymous user for the duration of the check
            SecurityContext oldSecurityContext = AppContext.getSecurityContext();
            try {
                String login = tezisWebConfig.getAnonymousUserLogin();
                String password = tezisWebConfig.getTrustedClientPassword();
                // The anonymous login and trusted-client password come from TezisWebConfig, and
                // the session locale is fixed to English.
                AuthenticationDetails authenticationDetails = loginService.login(
                        new TrustedClientCredentials(login, password, Locale.ENGLISH));
                UserSession userSession = authenticationDetails.getSession();
                // The new context makes the following service call run under the anonymous session
                // instead of the caller's.
                AppContext.setSecurityContext(new SecurityContext(userSession));

                List<TsCardComment> newComments = cardCommentService.getAllNewCardComments();
                for (TsCardComment newComment : newComments) {
                    broadcast(newComment);
                }
            } catch (IllegalArgumentException | LocalServiceAccessException e) {
                //ignored
            } catch (Exception e) {
                log.error("Unable to check new messages", e);
            } finally {
                try {
                    // Logout happens only if the context was replaced and carries a session. If
                    // login threw, the context is still the caller's, and the caller's session is
                    // not logged out.
                    if (AppContext.getSecurityContext() != oldSecurityContext
                            && AppContext.getSecurityContext() != null && AppContext.getSecurityContext().getSession() != null) {
                        loginService.logout();
                    }
                } catch (Exception ignore) {
                    //nothing to do, logout attempt is best effort
                } finally {
                    // Restoring in the inner finally returns the thread to its original context
                    // even if logout throws.
                    AppContext.setSecurityContext(oldSecurityContext);
                }
            }
        }
    }
}
