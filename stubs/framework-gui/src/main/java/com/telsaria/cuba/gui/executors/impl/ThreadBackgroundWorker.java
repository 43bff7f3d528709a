/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors.impl;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.executors.UIAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs background tasks on a thread pool under the security context of the caller. The progress and outcome
 * callbacks run through the UI accessor of the caller's UI (getUIAccessor, taken when the task is handled): the
 * watcher the handler starts waits for the result (at most the task's timeout) and hands the outcome to the UI;
 * a caller of getResult gets the outcome on its own thread.
 */
public class ThreadBackgroundWorker implements BackgroundWorker {

    protected final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundTask");
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T, V> BackgroundTaskHandler<V> handle(BackgroundTask<T, V> task) {
        return new Handler<>(task, getUIAccessor(), AppContext.getSecurityContext());
    }

    protected class Handler<T, V> implements BackgroundTaskHandler<V>, TaskLifeCycle<T> {
        protected final BackgroundTask<T, V> task;
        protected final UIAccessor uiAccessor;
        protected final SecurityContext securityContext;
        protected Future<V> future;
        protected volatile boolean cancelled;
        protected volatile boolean timedOut;
        protected V result;
        protected boolean done;

        Handler(BackgroundTask<T, V> task, UIAccessor uiAccessor, SecurityContext securityContext) {
            this.task = task;
            this.uiAccessor = uiAccessor;
            this.securityContext = securityContext;
        }

        @Override
        public void execute() {
            // A second execute submits the task again in this stub and replaces the future; the
            // platform's handler throws IllegalStateException when the task was already started.
            future = executor.submit(() -> {
                AppContext.setSecurityContext(securityContext);
                try {
                    return task.run(this);
                } finally {
                    AppContext.setSecurityContext(null);
                }
            });
            executor.submit(() -> {
                try {
                    future.get(task.getTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    timedOut = true;
                    future.cancel(true);
                } catch (Exception e) {
                    // the outcome is read again in the UI
                }
                uiAccessor.access(this::getResult);
            });
        }

        @Override
        public synchronized V getResult() {
            if (done) {
                return result;
            }
            try {
                result = future.get(task.getTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
                done = true;
                task.done(result);
            } catch (TimeoutException e) {
                future.cancel(true);
                done = true;
                task.handleTimeoutException();
            } catch (CancellationException e) {
                done = true;
                if (timedOut) {
                    task.handleTimeoutException();
                } else {
                    task.canceled();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                done = true;
                Throwable cause = e.getCause();
                task.handleException(cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
            }
            return result;
        }

        @Override
        public boolean cancel() {
            cancelled = true;
            return future != null && future.cancel(true);
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isAlive() {
            return future != null && !future.isDone();
        }

        @Override
        @SafeVarargs
        public final void publish(T... changes) throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            List<T> list = new ArrayList<>(Arrays.asList(changes));
            uiAccessor.access(() -> task.progress(list));
        }

        @Override
        public boolean isInterrupted() {
            return cancelled || Thread.currentThread().isInterrupted();
        }

        @Override
        public Map<String, Object> getParams() {
            return task.getParams();
        }
    }
}
