/*
 * Reacts to each newly inserted LoggedEntity by registering resetCacheCallback to run after the
 * surrounding transaction's commit completes. The callback then invalidates the entity-log caches
 * of ThesisEntityLogWorker and EntityLogAPI and logs an info line. Because it runs after the
 * commit, the caches are cleared only once the inserted row is stored, not while the transaction
 * could still roll back.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.security.app.EntityLogAPI;
import com.telsaria.cuba.security.entity.LoggedEntity;
import com.telsaria.thesis.core.sys.TransactionCallbacks;
import com.telsaria.thesis.core.sys.TransactionEventCallback;

import java.sql.Connection;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(LoggedEntityListener.NAME)
public class LoggedEntityListener implements AfterInsertEntityListener<LoggedEntity> {

    public static final String NAME = "thesis_LoggedEntityListener";

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected ThesisEntityLogWorker thesisEntityLogWorker;

    @Inject
    protected EntityLogAPI entityLogAPI;

    /**
     * One callback instance is shared by every insert. It reads log only when it runs, by which
     * time that field is set even though it is declared below.
     */
    protected TransactionEventCallback resetCacheCallback = new TransactionEventCallback() {
        @Override
        public void run() {
            thesisEntityLogWorker.invalidateCache();
            entityLogAPI.invalidateCache();

            log.info("Updated entity log information");
        }
    };

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void onAfterInsert(LoggedEntity entity, Connection connection) {
        TransactionCallbacks.addAfterCommitCompleteCallback(resetCacheCallback);
    }
}
