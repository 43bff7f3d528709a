/*
 * Runs a collection datasource's refresh as a background task. The datasource's beforeRefresh and
 * beforeLoadData steps run on the calling side, a loadList call runs inside the task, and
 * afterLoadData, afterRefresh and listener notification run when the task is done. The datasource
 * given to the constructor supplies those steps, while the holder owns the task, its handler, the
 * listener set and the flags. A non-null backgroundTask marks that an async load was already set
 * up, so isAsyncRefreshNeeded stays false until setAsyncRefreshNeeded clears the task again,
 * either by an explicit call or after each completed load when the reset flag is set.
 */
package com.telsaria.thesis.web.ui.common.datasources;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.BackgroundTaskHandler;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.FrameOwner;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiControllerUtils;
import com.telsaria.thesis.core.config.ThesisConfig;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages lifecycle for async loads in collection datasources
 */
public class AsyncDatasourceHolder<T extends Entity<K>, K> {

    protected boolean useAsyncLoad = true;
    /**
     * True from the start of refresh until done finishes or a caller resets it; the datasources
     * use it to ignore refresh calls made while a load is pending.
     */
    protected boolean inAsyncRefresh = false;
    /**
     * When true, done clears the task after each load so the next refresh is asynchronous again;
     * when false, only the first refresh after construction or after setAsyncRefreshNeeded runs in
     * the background.
     */
    protected boolean isResetAsyncRefreshNeeded = false;
    /**
     * Insertion-ordered, so listeners are notified in the order they were added, and adding the
     * same listener twice keeps one entry.
     */
    protected Set<AsyncValueListener<T>> entitiesLoadedListeners = new LinkedHashSet<>();
    protected BackgroundTask<Integer, Collection<T>> backgroundTask;
    protected BackgroundTaskHandler<Collection<T>> backgroundTaskHandler;
    /**
     * Read once per holder at construction; both this and useAsyncLoad must be true for any
     * background load.
     */
    protected boolean useAsyncLoadByConfig = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).getAsyncDatasourcesEnabled();
    protected AsyncDatasourceImplementation<T, K> datasource;

    public Boolean isBackgroundLoadEnabled() {
        return useAsyncLoad && useAsyncLoadByConfig;
    }

    public int getTimeOut() {
        // Read from configuration on each call and passed to the task constructor as its timeout.
        return AppBeans.get(Configuration.class).getConfig(ThesisConfig.class).getAsyncDatasourcesTimeout();
    }

    public AsyncDatasourceHolder(AsyncDatasourceImplementation<T, K> datasource) {
        this.datasource = datasource;

    }

    /**
     * Check if this datasource must refresh datasource in background mode
     * @return true - if background load enabled and background task not run yet
     */
    public boolean isAsyncRefreshNeeded() {
        // A non-null task means a load was already created; e.g. after the first async refresh
        // with the reset flag off, this returns false and later refreshes take the synchronous
        // path.
        return backgroundTask == null && useAsyncLoad && useAsyncLoadByConfig;
    }

    /**
     * Set this datasource to async refresh mode
     */
    public void setAsyncRefreshNeeded() {
        backgroundTask = null;
        backgroundTaskHandler = null;
    }

    /**
     * Un/Mark this datasource's flag which returns the datasource
     * to async refresh mode after each completed background load
     * @param isResetAsyncRefreshNeeded - boolean flag
     */
    void resetAsyncRefreshNeededState(boolean isResetAsyncRefreshNeeded) {
        this.isResetAsyncRefreshNeeded = isResetAsyncRefreshNeeded;
    }

    /**
     * @return true if datasource now fetching data in background mode
     */
    public boolean isInAsyncRefresh() {
        return inAsyncRefresh;
    }

    /**
     * @param inAsyncRefresh - new state for inAsyncRefresh flag
     */
    public void setInAsyncRefresh(boolean inAsyncRefresh) {
        this.inAsyncRefresh = inAsyncRefresh;
    }

    public void refresh(Map<String, Object> params) {
        // Set first so a refresh re-entered from the before-steps or from listeners returns early
        // in the datasource.
        inAsyncRefresh = true;
        Collection prevIds = datasource.beforeRefresh(params);
        LoadContext context = datasource.beforeLoadData(params);
        // The task must exist before it is handed to the worker below; prevIds and the context are
        // captured here for use in done.
        createBackgroundTask(params, context, prevIds);
        fireStartAsyncLoad();

        backgroundTaskHandler = AppBeans.get(BackgroundWorker.class).handle(backgroundTask);
        backgroundTaskHandler.execute();
    }

    public void addListener(AsyncValueListener listener) {
        entitiesLoadedListeners.add(listener);

    }

    public void removeListener(AsyncValueListener listener) {
        entitiesLoadedListeners.remove(listener);
    }

    /**
     * Cancel current running load task
     * @return true if current task was canceled
     */
    public boolean cancelLoad() {
        boolean r = false;
        // With no handler (no load started yet, or cleared by setAsyncRefreshNeeded) nothing is
        // cancelled and listeners are not told; otherwise listeners get cancelAsyncLoad whatever
        // cancel returned.
        if (backgroundTaskHandler != null) {
            r = backgroundTaskHandler.cancel();
            for (AsyncValueListener<T> it : entitiesLoadedListeners) {
                it.cancelAsyncLoad();
            }
        }
        return r;
    }

    protected void fireEntitiesLoaded(Collection<T> list) {
        for (AsyncValueListener<T> it : entitiesLoadedListeners) {
            it.entitiesLoaded(list);
        }
    }

    protected void fireStartAsyncLoad() {
        for (AsyncValueListener<T> it : entitiesLoadedListeners) {
            it.startAsyncLoad();
        }
    }

    protected void createBackgroundTask(final Map<String, Object> params, final LoadContext context, final Collection prevIds) {
        // The task is bound to the screen of the frame that owns the datasource, so the datasource
        // must already be attached to a frame context.
        FrameOwner frameOwner = datasource.getDsContext().getFrameContext().getFrame().getFrameOwner();
        Screen screen = UiControllerUtils.getScreen(frameOwner);

        backgroundTask = new BackgroundTask<Integer, Collection<T>>(getTimeOut(), screen) {
            @Override
            public Collection<T> run(TaskLifeCycle<Integer> taskLifeCycle) {
                return loadData(context, params);
            }

            @Override
            public void done(Collection<T> result) {
                try {
                    // Order matters: the loaded entities are applied first, then afterRefresh
                    // works against prevIds, and only then do listeners see the result.
                    datasource.afterLoadData(params, context, result);
                    datasource.afterRefresh(params, prevIds);

                    fireEntitiesLoaded(result);
                } finally {
                    // In finally so a failing after-step or listener still leaves the datasource
                    // able to refresh again.
                    inAsyncRefresh = false;

                    if (isResetAsyncRefreshNeeded)
                        setAsyncRefreshNeeded();
                }
            }

            @Override
            public boolean handleException(Exception ex) {
                // Load failures are rethrown unchecked rather than handled here.
                throw new RuntimeException(ex);
            }
        };
    }

    protected List<T> loadData(LoadContext context, Map<String, Object> params) {
        // The query is driven only by the context built in beforeLoadData.
        return datasource.getDataSupplier().loadList(context);
    }
}
