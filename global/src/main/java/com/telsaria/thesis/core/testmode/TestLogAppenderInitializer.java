/*
 * In test mode, once the application has started, this bean gives every Logback logger with an
 * explicit level its own appender. That appender forwards each ERROR event to the LogCollectionApi
 * bean, with the formatted message and up to two levels of stack trace. Nothing is attached when
 * no such bean exists. Two thread-local values shared by all the appenders prevent feedback and
 * duplicates. While one event is being sent, errors logged on the same thread are denied. The same
 * event object reaching several appenders, for example through parent loggers, is sent only once.
 */
package com.telsaria.thesis.core.testmode;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.spi.FilterReply;

import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;

import java.util.Date;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("singleton")
@Component(TestLogAppenderInitializer.NAME)
@ConditionalOnAppProperty(property = "cuba.testMode", value = "true")
public class TestLogAppenderInitializer {

    public static final String NAME = "thesis_TestLogAppenderInitializer";

    /**
     * 2 means the throwable itself plus its direct cause.
     */
    private static final int STACKTRACE_DEPTH = 2;

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected GlobalConfig globalConfig;

    /**
     * Empty when no LogCollectionApi bean is defined.
     */
    @Inject
    protected Optional<LogCollectionApi> logCollectionApi;

    // Shared by all appenders created here, so the guards apply per thread rather than per appender.
    protected final ThreadLocal<Boolean> suspendCollecting = new ThreadLocal<>();
    /**
     * Holds the identity of the event most recently sent on this thread.
     */
    protected final ThreadLocal<ILoggingEvent> lastCollectedEvent = new ThreadLocal<>();

    @PostConstruct
    protected void init() {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                if (logCollectionApi.isPresent()) {
                    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
                    lc.getLoggerList().forEach(log -> {
                        // Loggers with a null level inherit it and get no appender of their own.
                        // Each qualifying logger receives a new appender instance.
                        if (log.getLevel() != null) {
                            log.addAppender(getAppender());
                        }
                    });
                }
            }

            @Override
            public void applicationStopped() {
            }
        });
    }

    protected Appender<ILoggingEvent> getAppender() {
        return new AppenderBase<ILoggingEvent>() {

            protected ThreadLocal<Boolean> suspend = suspendCollecting;

            {
                // Set directly because start() is never called, and AppenderBase drops events
                // while not started.
                this.started = true;
            }

            @Override
            protected void append(ILoggingEvent eventObject) {
                // Recorded before sending, so other appenders that receive this same event object
                // on this thread deny it.
                lastCollectedEvent.set(eventObject);
                suspend.set(true);// errors logged while sending are not collected again
                try {
                    logCollectionApi.get().collectLog(new Date(eventObject.getTimeStamp()), buildMsg(eventObject));
                } finally {
                    // Reset in finally, so collection resumes even if collectLog throws.
                    suspend.set(false);
                }
            }

            @Override
            public FilterReply getFilterChainDecision(ILoggingEvent event) {
                return accept(event) ? FilterReply.ACCEPT : FilterReply.DENY;
            }

            protected boolean accept(ILoggingEvent event) {
                // isNotTrue treats null, the value on a thread that has never sent anything, as
                // not suspended.
                return BooleanUtils.isNotTrue(suspend.get()) && event.getLevel() == Level.ERROR
                        && event != lastCollectedEvent.get();
            }
        };
    }

    protected String buildMsg(ILoggingEvent eventObject) {
        // A null throwable yields an empty stack trace, so the result is the message followed by a
        // newline.
        return eventObject.getFormattedMessage() + "\n" + stacktrace(eventObject.getThrowableProxy(), STACKTRACE_DEPTH);
    }

    protected String stacktrace(IThrowableProxy throwableProxy, int depth) {
        if (throwableProxy == null) {
            return "";
        }
        // With depth 2, this emits the throwable's message and frames, then its cause's message
        // and frames, and omits deeper causes. The equals check stops on a throwable that is its
        // own cause.
        return throwableProxy.getMessage() + "\n" +
                StringUtils.join(throwableProxy.getStackTraceElementProxyArray(), "\n") +
                (depth > 1 && throwableProxy.getCause() != null && !throwableProxy.equals(throwableProxy.getCause()) ? "\n" + stacktrace(throwableProxy.getCause(), depth - 1) : "");
    }
}
