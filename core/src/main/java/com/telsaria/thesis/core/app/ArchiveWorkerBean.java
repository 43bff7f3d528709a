/*
 * Defers archiving of large office files to a repeating scheduled task.
 * createArchiveOfficeFileTask stores a singleton task that calls executeMigrationToArchive on this
 * bean every 10 seconds, starting 5 seconds after creation, with the office file id and the task's
 * own id as string parameters. Each run flags up to 500 remaining non-template documents, and the
 * run that finds none left deactivates the task.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.entity.ScheduledTaskDefinedBy;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component(ArchiveWorkerBean.NAME)
public class ArchiveWorkerBean {

    public static final String NAME = "thesis_ArchiveWorkerBean";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Authentication authentication;

    public void createArchiveOfficeFileTask(UUID officeFileId) {
        persistence.getTransaction().execute(em -> {
            // The like pattern below wraps this fragment in % signs, so it matches any active task
            // for this bean and method whose stored parameter XML contains the office file id,
            // which allows one active task per office file.
            String methodParam = String
                    .format("<param type=\"java.lang.String\" name=\"officeFileId\">%s</param>",
                            officeFileId.toString());
            Long cnt = (Long) em
                    .createQuery("select count(c) from sys$ScheduledTask c " +
                            "   where c.beanName = 'thesis_ArchiveWorkerBean' " +
                            "   and c.methodName = 'executeMigrationToArchive' " +
                            "   and c.active = true " +
                            "   and c.methodParamsXml like :param")
                    .setParameter("param", "%" + methodParam + "%")
                    .getSingleResult();

            if (cnt != 0)
                throw new IllegalStateException("Office file transfer task already exist");
            ScheduledTask task = metadata.create(ScheduledTask.class);

            // The id is generated before persisting so that it can also be passed as the taskId
            // parameter, which lets the task find and deactivate itself.
            UUID taskId = UuidProvider.createUuid();
            task.setId(taskId);
            task.setDescription("Migrate documents to archive");
            task.setDefinedBy(ScheduledTaskDefinedBy.BEAN);
            task.setBeanName("thesis_ArchiveWorkerBean");
            task.setMethodName("executeMigrationToArchive");
            task.setPeriod(10); /* Repeat task every 10 seconds */

            /* Run task in 5 seconds */
            task.setStartDate(DateUtils.addSeconds(timeSource.currentTimestamp(), 5));
            task.setSingleton(true);
            task.setActive(true);

            List<MethodParameterInfo> params = new ArrayList<>();
            params.add(new MethodParameterInfo(String.class.getTypeName(), "officeFileId", officeFileId.toString()));
            params.add(new MethodParameterInfo(String.class.getTypeName(), "taskId", taskId.toString()));
            task.updateMethodParameters(params);

            em.persist(task);
        });
    }

    public void executeMigrationToArchive(String officeFileId, String taskId) {
        // The authentication session opened here is always closed in the finally block, even when
        // the transaction throws.
        try {
            authentication.begin();

            persistence.createTransaction().execute(em -> {
                // Only documents not yet flagged are selected, so each run takes up the next batch
                // without keeping an offset: 1200 documents are flagged as 500, 500 and 200, and
                // the fourth run finds none and deactivates the task.
                List<Doc> docs = em
                        .createQuery("select d from df$Doc d " +
                                "   where d.docOfficeData.officeFile.id = ?1 " +
                                "   and d.isArchivedDoc = false " +
                                "   and d.template = false", Doc.class)
                        .setParameter(1, UuidProvider.fromString(officeFileId))
                        .setMaxResults(500)
                        .getResultList();

                for (Doc doc : docs) {
                    doc.setIsArchivedDoc(true);
                }

                // Nothing left to archive: deactivate the task
                if (docs.isEmpty()) {
                    // If the task row cannot be found, the run fails with IllegalStateException
                    // and the task is left active.
                    ScheduledTask task = em.find(ScheduledTask.class, UuidProvider.fromString(taskId));
                    if (task == null)
                        throw new IllegalStateException("Scheduled task with id " + taskId + " not found");
                    task.setActive(false);
                }
            });
        } finally {
            authentication.end();
        }
    }
}
