package com.telsaria.thesis.web.ui.common.datasources;

/**
 * Async datasource extension for collection datasources
 */
public interface AsyncDatasource<T> {
    /**
     * @return true if background load enabled
     */
    Boolean isBackgroundLoadEnabled();

    /**
     * Add listener for async load
     * @param listener implementation of async value listener
     */
    void addListener(AsyncValueListener<T> listener);

    /**
     * Remove listener for async load
     * @param listener implementation of async value listener
     */
    void removeListener(AsyncValueListener<T> listener);

    /**
     * Cancel current running load task
     * @return true if current task was canceled
     */
    boolean cancelLoad();

    /**
     * Set this datasource to async refresh mode
     */
    void setAsyncRefreshNeeded();

    /**
     * Un/Mark this datasource's flag which returns the datasource
     * to async refresh mode after each completed background load
     * @param isResetAsyncRefreshNeeded - boolean flag
     */
    void resetAsyncRefreshNeededState(boolean isResetAsyncRefreshNeeded);
}
