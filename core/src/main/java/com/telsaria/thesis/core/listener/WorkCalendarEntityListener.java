/*
 * Clears the WorkCalendarAPI cache after any WorkCalendarEntity is inserted, updated or deleted.
 * Each of the three hooks only registers the same shared callback, which runs once the
 * transaction's commit has completed.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.core.sys.TransactionEventCallback;
import com.telsaria.workflow.core.app.WorkCalendarAPI;
import com.telsaria.workflow.core.entity.WorkCalendarEntity;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(WorkCalendarEntityListener.NAME)
public class WorkCalendarEntityListener implements BeforeDeleteEntityListener<WorkCalendarEntity>,
                                                       BeforeInsertEntityListener<WorkCalendarEntity>,
                                                       BeforeUpdateEntityListener<WorkCalendarEntity> {

    public static final String NAME = "thesis_WorkCalendarEntityListener";

    @Inject
    protected WorkCalendarAPI workCalendarAPI;

    /**
     * One instance is shared by every registration from this bean; all it does is invalidate the
     * work calendar cache.
     */
    protected TransactionEventCallback resetCacheCallback = new TransactionEventCallback() {
        @Override
        public void run() {
            workCalendarAPI.invalidateCache();
        }
    };

    @Override
    public void onBeforeDelete(WorkCalendarEntity entity, EntityManager em) {
        addResetCacheCallback();
    }

    @Override
    public void onBeforeInsert(WorkCalendarEntity entity, EntityManager em) {
        addResetCacheCallback();
    }

    @Override
    public void onBeforeUpdate(WorkCalendarEntity entity, EntityManager em) {
        addResetCacheCallback();
    }

    protected void addResetCacheCallback() {
        // Registering the callback instead of invalidating at once means the cache is cleared only
        // after the calendar changes are committed, so a rebuild reads committed rows rather than
        // data a rollback could still undo.
        TransactionCallbacks.addAfterCommitCompleteCallback(resetCacheCallback);
    }
}
