/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import java.util.concurrent.*;

/**
 * The middleware's task scheduler: each scheduled task runs wrapped in a {@link TaskDecorator}, which
 * counts it and clears the thread's security context when it ends.
 */
public class CubaThreadPoolTaskScheduler extends ThreadPoolTaskScheduler {

    private static final long serialVersionUID = 1L;

    @Override
    protected ScheduledExecutorService createExecutor(int poolSize, ThreadFactory threadFactory,
                                                      RejectedExecutionHandler rejectedExecutionHandler) {
        return new ScheduledThreadPoolExecutor(poolSize, threadFactory, rejectedExecutionHandler) {
            @Override
            protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
                return decorate(callable, task);
            }

            @Override
            protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
                return decorate(runnable, task);
            }
        };
    }

    protected <V> RunnableScheduledFuture<V> decorate(Callable<V> callable, RunnableScheduledFuture<V> task) {
        // In this stub the accumulator passed for every task, from both decorate methods, is
        // always null, so the count in run is never made; the framework's scheduler passes its
        // statistics accumulator, so each run it schedules is counted.
        return new TaskDecorator<>(task, null);
    }

    protected <V> RunnableScheduledFuture<V> decorate(Runnable runnable, RunnableScheduledFuture<V> task) {
        return new TaskDecorator<>(task, null);
    }

    /** Runs the task it wraps, counts it and cleans the thread's context afterwards. */
    protected static class TaskDecorator<V> implements RunnableScheduledFuture<V> {

        protected final RunnableScheduledFuture<V> delegate;
        protected final StatisticsAccumulator statisticsAccumulator;

        public TaskDecorator(RunnableScheduledFuture<V> delegate, StatisticsAccumulator statisticsAccumulator) {
            this.delegate = delegate;
            this.statisticsAccumulator = statisticsAccumulator;
        }

        @Override
        public void run() {
            if (statisticsAccumulator != null)
                statisticsAccumulator.incScheduledTasksCount();
            try {
                delegate.run();
            } finally {
                cleanContext();
            }
        }

        /** Clears the security context the task may have set. */
        protected void cleanContext() {
            AppContext.setSecurityContext(null);
        }

        @Override
        public boolean isPeriodic() {
            return delegate.isPeriodic();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return delegate.getDelay(unit);
        }

        @Override
        public int compareTo(Delayed o) {
            return delegate.compareTo(o);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return delegate.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return delegate.isCancelled();
        }

        @Override
        public boolean isDone() {
            return delegate.isDone();
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return delegate.get();
        }

        @Override
        public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return delegate.get(timeout, unit);
        }
    }
}
