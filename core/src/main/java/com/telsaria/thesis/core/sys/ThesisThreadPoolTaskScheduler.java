/*
 * Task scheduler that wraps every scheduled task in a decorator whose context cleanup also clears
 * thread-sensitive context. Both decorate overloads build the same decorator from the scheduled
 * task and the statistics accumulator given through the setter.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.sys.CubaThreadPoolTaskScheduler;
import com.telsaria.cuba.core.sys.StatisticsAccumulator;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;

import javax.inject.Inject;

public class ThesisThreadPoolTaskScheduler extends CubaThreadPoolTaskScheduler implements ThreadSensitive.ContextCleaner  {

    @Inject
    protected ThreadSensitiveManager threadSensitiveManager;

    /**
     * Passed to each decorator as it stands; it is null if the setter was never called.
     */
    private StatisticsAccumulator statisticsAccumulator;

    public void setStatisticsAccumulator(StatisticsAccumulator statisticsAccumulator) {
        this.statisticsAccumulator = statisticsAccumulator;
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorate(Callable<V> callable, RunnableScheduledFuture<V> task) {
        // The callable itself is not used; only the scheduled task is wrapped.
        return new ThesisTaskDecorator<>(task, statisticsAccumulator);
    }

    @Override
    protected <V> RunnableScheduledFuture<V> decorate(Runnable runnable, RunnableScheduledFuture<V> task) {
        // As with the callable overload, the runnable is ignored and the task is wrapped.
        return new ThesisTaskDecorator<>(task, statisticsAccumulator);
    }

    protected class ThesisTaskDecorator<V> extends TaskDecorator<V> {

        public ThesisTaskDecorator(RunnableScheduledFuture<V> delegate, StatisticsAccumulator statisticsAccumulator) {
            super(delegate, statisticsAccumulator);
        }

        @Override
        protected void cleanContext() {
            // The superclass cleanup runs first, then the thread-sensitive context is cleared on
            // the same pooled thread.
            super.cleanContext();
            threadSensitiveManager.cleanContext();
        }
    }
}
