/*
 * Processes lazy-load attachment records. It finds records created in the last day whose file
 * belongs to an Attachment that has no recognized file yet, queues each such file for full-text
 * indexing as an insert, and soft-deletes the record. Records older than a day that still hold a
 * file are then soft-deleted in one bulk update. checkLazyAttachment runs the whole pass between
 * authentication.begin and authentication.end, which supply the user session that
 * getCurrentUserName reads. Each database step opens its own transaction, so queuing a file and
 * deleting its record commit separately.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.FtsSender;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.FtsChangeType;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.thesis.core.entity.LazyLoadAttachment;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(LazyAttachmentScheduler.NAME)
public class LazyAttachmentScheduler implements LazyAttachmentSchedulerMBean {

    /**
     * View names passed to the view repository: EDIT_VIEW when loading an Attachment, BROWSE_VIEW
     * when loading LazyLoadAttachment records.
     */
    private static final String EDIT_VIEW = "edit";
    private static final String BROWSE_VIEW = "browse";

    @Inject
    private ClusterManagerAPI clusterManager;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Authentication authentication;

    @Inject
    protected FtsSender ftsSender;

    private static Log log = LogFactory.getLog(LazyAttachmentScheduler.class);


    @Override
    public void checkLazyAttachment() {
        // do nothing during the startup
        if (!AppContext.isStarted())
            return;
        // this bean should be run on master node
        if (!clusterManager.isMaster())
            return;

        log.info("Check overdue documents");
        try {
            // Opens the session that getCurrentUserName needs in both deletion paths. The matching
            // end is in finally, so the session is closed even after an error.
            authentication.begin();

            // yesterday is computed once and splits the records for both steps. Records created
            // after it are handled one by one; records still holding a file and created before it
            // are soft-deleted in bulk. A run at 10:00 splits at 10:00 the previous day.
            Date yesterday = getYesterday();

            List<LazyLoadAttachment> lazyAttachmentList = getLazyAttachment(yesterday);

            // An exception anywhere in this loop is caught below and only logged. It stops the
            // remaining records and skips deleteOldLazyAttachments for this pass.
            for (LazyLoadAttachment lazyLoadAttachment : lazyAttachmentList) {
                FileDescriptor fileDescriptor = lazyLoadAttachment.getFile();
                if (fileDescriptor == null)
                    continue;

                Attachment attachmentByCurrentFileDescriptor = getAttachmentByCurrentFileDescriptor(fileDescriptor);
                // Records whose file no Attachment references, or whose Attachment already has a
                // recognized file, are left untouched. They keep hasFile true until a later pass
                // bulk soft-deletes them, once their createTs falls before that pass's split
                // point.
                if (attachmentByCurrentFileDescriptor == null
                        || attachmentByCurrentFileDescriptor.getRecognizedFile() != null) continue;

                // The queue entry holds the metadata name of the file descriptor's runtime class
                // and the file descriptor's id, not the Attachment's.
                MetaClass metaClass = metadata.getSession().getClass(fileDescriptor.getClass());
                // enqueue commits before the record is deleted. If deleteLazyAttachment then
                // fails, the file is already queued while the record still holds it.
                enqueue(metaClass.getName(), fileDescriptor.getId(), FtsChangeType.INSERT);
                deleteLazyAttachment(lazyLoadAttachment);
            }
            deleteOldLazyAttachments(yesterday);
        } catch (Exception unknownError) {
            log.error(unknownError);
        } finally {
            authentication.end();
        }
    }

    /**
     * Calls ftsSender.enqueue inside a new transaction that execute opens and completes around the
     * lambda.
     */
    public void enqueue(String entityName, UUID entityId, FtsChangeType changeType) {
        persistence.createTransaction().execute((Transaction.Runnable) em -> ftsSender.enqueue(entityName, entityId, changeType));
    }

    /**
     * Marks one record deleted in memory (deletion time, user, no file, hasFile false) and saves
     * it through commitFileDescriptor. deleteOldLazyAttachments sets the same four fields in its
     * bulk update.
     */
    private void deleteLazyAttachment(LazyLoadAttachment lazyLoadAttachment) {
        lazyLoadAttachment.setDeleteTs(timeSource.currentTimestamp());
        lazyLoadAttachment.setDeletedBy(getCurrentUserName());
        lazyLoadAttachment.setFile(null);
        lazyLoadAttachment.setHasFile(false);
        commitFileDescriptor(lazyLoadAttachment);
    }

    /**
     * Needs a user session, which inside checkLazyAttachment is the one opened by
     * authentication.begin. The name is that of the substituted user when one is active.
     */
    private String getCurrentUserName() {
        return userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getName();
    }

    /**
     * Merges the record in its own transaction and commits it. tx.end in finally closes the
     * transaction if the merge or the commit throws.
     */
    private void commitFileDescriptor(LazyLoadAttachment lazyLoadAttachment) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.merge((Entity) lazyLoadAttachment);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * The current time minus one calendar day, in the default time zone.
     */
    private Date getYesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /**
     * Loads, through the browse view, the records with hasFile true that were created strictly
     * after yesterday.
     */
    private List<LazyLoadAttachment> getLazyAttachment(Date yesterday) {
        return persistence.getTransaction().execute((Transaction.Callable<List<LazyLoadAttachment>>) em ->
                em.createQuery("select la from tm$LazyLoadAttachment la " +
                        "   where la.hasFile = true " +
                        "   and la.createTs > :yesterday", LazyLoadAttachment.class)
                        .setParameter("yesterday", yesterday)
                        .setView(metadata.getViewRepository().getView(LazyLoadAttachment.class, BROWSE_VIEW))
                        .getResultList());
    }

    /**
     * Soft-deletes, in one update statement, every record that still holds a file and was created
     * strictly before yesterday. Exceptions are logged here and not rethrown, so
     * checkLazyAttachment still ends normally.
     */
    private void deleteOldLazyAttachments(Date yesterday) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Date now = timeSource.currentTimestamp();

            em.createQuery("update tm$LazyLoadAttachment la set " +
                    " la.deleteTs = :currentTs, " +
                    " la.deletedBy = :userName, " +
                    " la.file = :file, " +
                    " la.hasFile = :hasFile " +
                    "   where la.hasFile = true " +
                    "   and la.createTs < :yesterday")
                    .setParameter("currentTs", now)
                    .setParameter("userName", getCurrentUserName())
                    .setParameter("file", null)
                    .setParameter("hasFile", false)
                    .setParameter("yesterday", yesterday)
                    .executeUpdate();

            tx.commit();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the first Attachment whose file id matches, or null when none does, which the caller
     * treats as nothing to do. The transaction is only ended, because nothing is changed.
     */
    private Attachment getAttachmentByCurrentFileDescriptor(FileDescriptor currentFileDescriptor) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            return em.createQuery("select a from wf$Attachment a " +
                    "   where a.file.id = :currentFileDescriptor", Attachment.class)
                    .setParameter("currentFileDescriptor", currentFileDescriptor)
                    .setView(metadata.getViewRepository().getView(Attachment.class, EDIT_VIEW))
                    .getFirstResult();
        } finally {
            tx.end();
        }
    }
}
