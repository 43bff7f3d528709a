/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors;

import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.Screen;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Work run off the UI thread: run() does it (publishing progress), then done(), canceled(),
 * handleException() or handleTimeoutException() are called on the UI side.
 */
public abstract class BackgroundTask<T, V> {

    private final long timeoutMillis;
    private final FrameOwner ownerScreen;

    /**
     * A null owner is accepted and kept here; the platform's BackgroundTask rejects a null owner
     * in the constructors that take one.
     */
    protected BackgroundTask(long timeout, TimeUnit timeUnit, FrameOwner ownerScreen) {
        this.timeoutMillis = timeUnit.toMillis(timeout);
        this.ownerScreen = ownerScreen;
    }

    protected BackgroundTask(long timeout, TimeUnit timeUnit, Frame ownerFrame) {
        this(timeout, timeUnit, ownerFrame == null ? null : ownerFrame.getFrameOwner());
    }

    protected BackgroundTask(long timeout, TimeUnit timeUnit, com.telsaria.cuba.gui.components.AbstractWindow ownerWindow) {
        this(timeout, timeUnit, (FrameOwner) ownerWindow);
    }

    protected BackgroundTask(long timeout, TimeUnit timeUnit, com.telsaria.cuba.gui.components.AbstractFrame ownerFrame) {
        this(timeout, timeUnit, (FrameOwner) ownerFrame);
    }

    protected BackgroundTask(long timeoutSeconds, com.telsaria.cuba.gui.components.AbstractWindow ownerWindow) {
        this(timeoutSeconds, TimeUnit.SECONDS, (FrameOwner) ownerWindow);
    }

    protected BackgroundTask(long timeoutSeconds, com.telsaria.cuba.gui.components.AbstractFrame ownerFrame) {
        this(timeoutSeconds, TimeUnit.SECONDS, (FrameOwner) ownerFrame);
    }

    protected BackgroundTask(long timeout, TimeUnit timeUnit) {
        this(timeout, timeUnit, (FrameOwner) null);
    }

    protected BackgroundTask(long timeoutSeconds, FrameOwner ownerScreen) {
        this(timeoutSeconds, TimeUnit.SECONDS, ownerScreen);
    }

    protected BackgroundTask(long timeoutSeconds, Frame ownerFrame) {
        this(timeoutSeconds, TimeUnit.SECONDS, ownerFrame);
    }

    protected BackgroundTask(long timeoutSeconds) {
        this(timeoutSeconds, TimeUnit.SECONDS, (FrameOwner) null);
    }

    public abstract V run(TaskLifeCycle<T> taskLifeCycle) throws Exception;

    public void done(V result) {
    }

    public void canceled() {
    }

    public boolean handleTimeoutException() {
        return false;
    }

    public boolean handleException(Exception ex) {
        return false;
    }

    public void progress(List<T> changes) {
    }

    public Map<String, Object> getParams() {
        return Collections.emptyMap();
    }

    public final long getTimeoutMilliseconds() {
        return timeoutMillis;
    }

    /** The owner as a legacy frame (AbstractFrame/AbstractWindow), or null. */
    public Frame getOwnerFrame() {
        return ownerScreen instanceof Frame ? (Frame) ownerScreen : null;
    }

    public FrameOwner getOwnerScreen() {
        return ownerScreen;
    }
}
