/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.executors.impl;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;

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
 * Runs background tasks on a thread pool. The outcome callbacks run on the thread that waits for the
 * result (the one calling getResult or the watcher the handler starts).
 */
public class ThreadBackgroundWorker implements BackgroundWorker {

    protected final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundTask");
        t.setDaemon(true);
        return t;
    });

    @Override
    public <T, V> BackgroundTaskHandler<V> handle(BackgroundTask<T, V> task) {
        return new Handler<>(task);
    }

    protected class Handler<T, V> implements BackgroundTaskHandler<V>, TaskLifeCycle<T> {
        protected final BackgroundTask<T, V> task;
        protected Future<V> future;
        protected volatile boolean cancelled;
        protected V result;
        protected boolean done;

        Handler(BackgroundTask<T, V> task) {
            this.task = task;
        }

        @Override
        public void execute() {
            future = executor.submit(() -> task.run(this));
            executor.submit(this::getResult);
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
                task.canceled();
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
            task.progress(new ArrayList<>(Arrays.asList(changes)));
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
