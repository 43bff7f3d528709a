/*
 * Runs account document import requests on a pool of ten daemon threads. Each child element of a
 * request goes by name to the processor bean recorded through register. Then ACL rows for EDM
 * curator users are made and the transaction is committed. Curators are notified after the commit.
 * In synchronous mode the caller waits up to ten minutes for the result. In asynchronous mode the
 * job is stored in jobsById and read back by id through getImportJobStatus. Processors must be
 * registered before requests carrying their element names arrive.
 */
package com.telsaria.thesis.core.accountdocintegration;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.thesis.core.accountdocintegration.processor.AccountDocImportProcessor;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.app.ThesisMailWorker;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.AccountDocImportJobStatus;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationWorker;
import com.telsaria.thesis.core.legaldocintegration.dto.AccountDocImportResult;

import groovy.lang.Binding;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.ManagedBean;
import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

@ManagedBean(AccountDocImportWsWorker.NAME)
public class AccountDocImportWsWorker {

    public static final String NAME = "thesis_accountDocImportWsManager";

    /**
     * Classpath resource evaluated once per curator user; the script must return a map with
     * "subject" and "body" entries.
     */
    public static final String NOTIFICATION_SCRIPT = "scripts/AccountDocImportedNotification.groovy";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Messages messages;

    @Inject
    protected LicensingAPI licensing;

    @Inject
    protected ThesisMailWorker thesisMailWorker;

    @Inject
    protected LegalDocIntegrationWorker legalDocIntegrationWorker;

    @Inject
    protected Scripting scripting;

    @Inject
    protected Resources resources;

    @Inject
    protected Metadata metadata;

    /**
     * Holds only asynchronous jobs; an entry is removed the first time it is polled in DONE or
     * ERROR.
     */
    protected ConcurrentMap<UUID, AccountDocImportJob> jobsById = Maps.newConcurrentMap();

    /**
     * Daemon threads do not keep the JVM alive on shutdown; at most ten imports run at once and
     * the rest queue.
     */
    protected ExecutorService executorService = Executors.newFixedThreadPool(10, new ThreadFactory() {
        @Override
        public Thread newThread(@Nonnull Runnable r) {
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Maps a request child element name to the bean name of its AccountDocImportProcessor; filled
     * only by register.
     */
    protected Map<String, String> accountDocImportProcessors = Maps.newHashMap();

    protected Log log = LogFactory.getLog(AccountDocImportWsWorker.class);

    public AccountDocImportResult executeImportAccountDocsRequest(Element requestElement, boolean async) {
        // Without the legal doc integration license an ERROR result is returned and no job is
        // created or queued.
        if (!licensing.getLegalDocIntegrationEnabled()) {
            return getLicenseErrorResult();
        }

        final UUID jobId = UUID.randomUUID();

        final AccountDocImportJob accountDocImportJob = new AccountDocImportJob();
        accountDocImportJob.setJobId(jobId);
        accountDocImportJob.setRequestElement(requestElement);
        accountDocImportJob.setStatus(AccountDocImportJobStatus.IN_PROGRESS);

        log.info("Account doc import job with id " + jobId + " created");


        // Pool threads do not carry the caller's security context, so it is captured here and set
        // inside the task.
        final SecurityContext securityContext = AppContext.getSecurityContext();

        Future<?> future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                AppContext.setSecurityContext(securityContext);
                List<AccountDoc> importedDocuments = Lists.newArrayList();

                // One transaction covers all elements, ACLs and the commit, so a failure on any
                // element discards the whole request.
                Transaction tx = persistence.createTransaction();
                try {
                    log.info("Account docs import job started");
                    accountDocImportJob.setStatus(AccountDocImportJobStatus.IN_PROGRESS);
                    List<Element> elements = Dom4j.elements(requestElement);
                    for (Element element : elements) {
                        // The sessionId element belongs to the request envelope and has no
                        // processor.
                        if (element.getName().equals("sessionId")) {
                            continue;
                        }

                        String processorBeanId = accountDocImportProcessors.get(element.getName());
                        if (processorBeanId != null) {
                            final AccountDocImportProcessor importProcessor = AppBeans.get(processorBeanId);
                            importProcessor.processElement(element, importedDocuments);
                        } else {
                            // An unregistered element name aborts the job; createResult later adds
                            // this element's XML to the error response.
                            throw new AccountDocImportException(element, "Unable to process element", null);
                        }
                    }
                    // Curators are fetched once and reused for both the ACL rows and the
                    // notifications.
                    List<TsUser> edmCuratorUsers = legalDocIntegrationWorker.getAllEdmCuratorUsers();
                    createCardAclForEdmCurators(importedDocuments, edmCuratorUsers);
                    log.info("Account docs import job successfully finished: " + accountDocImportJob.getJobId());
                    // DONE is set only after commit. A failed commit turns the status into ERROR
                    // in the catch block; a task cancelled on timeout does not commit.
                    if (Thread.currentThread().isInterrupted()) {
                        // The generic catch below handles this exception too, recording ERROR and
                        // the exception on the job.
                        throw new InterruptedException();
                    }
                    tx.commit();
                    accountDocImportJob.setStatus(AccountDocImportJobStatus.DONE);
                    // Notifications run after DONE is set; sendNotifications catches its own
                    // failures, so mail errors never change the job status.
                    sendNotifications(importedDocuments, edmCuratorUsers);
                } catch (Exception e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    // The stored exception is what createResult later turns into the error message
                    // and stack trace.
                    accountDocImportJob.setStatus(AccountDocImportJobStatus.ERROR);
                    accountDocImportJob.setException(e);
                } finally {
                    // Clearing the context keeps the pooled thread from serving the next job as
                    // this user; ending without a commit keeps the job's changes out of the
                    // database.
                    AppContext.setSecurityContext(null);
                    tx.end();
                }

            }
        });

        // Synchronous mode never puts the job into jobsById, so its id cannot be polled later.
        if (!async) {
            try {
                // After the 10 minute timeout the task is cancelled and does not commit. Any later
                // status changes go only to this local object.
                future.get(10, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException e) {
                // The task catches every Exception itself, so an ExecutionException here wraps
                // only a Throwable that is not an Exception; the caller gets a localized generic
                // message.
                log.error(ExceptionUtils.getStackTrace(e));
                accountDocImportJob.setException(new RuntimeException(msg("AccountDocImportException.unexpectedException")));
                accountDocImportJob.setStatus(AccountDocImportJobStatus.ERROR);
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            } catch (TimeoutException e) {
                // cancel(true) interrupts the pool thread, which the task checks just before
                // committing.
                future.cancel(true);
                log.error(ExceptionUtils.getStackTrace(e));
                accountDocImportJob.setException(new RuntimeException(msg("AccountDocImportException.timeoutException")));
                accountDocImportJob.setStatus(AccountDocImportJobStatus.ERROR);
            }

            // After a normal finish the status is DONE or ERROR as set by the task.
            return createResult(accountDocImportJob.getStatus(), accountDocImportJob.getException());
        } else {
            // The job is stored after submission and only the id is returned; status polling goes
            // through getImportJobStatus.
            jobsById.put(accountDocImportJob.getJobId(), accountDocImportJob);
            return createJobIdResponse(accountDocImportJob);
        }
    }

    /**
     * Reports the status of an asynchronous job. A terminal status can be read only once: a poll
     * that finds DONE returns it and removes the job, so the next poll with the same id returns
     * NOT_EXIST.
     */
    public AccountDocImportResult getImportJobStatus(String jobIdString) {
        if (!licensing.getLegalDocIntegrationEnabled()) {
            return getLicenseErrorResult();
        }

        UUID jobId;
        try {
            // A malformed id string gives NOT_EXIST instead of an error.
            jobId = UUID.fromString(jobIdString);
        } catch (Exception e) {
            return createResult(AccountDocImportJobStatus.NOT_EXIST, null);
        }
        AccountDocImportJob accountDocImportJob = jobsById.get(jobId);
        if (accountDocImportJob != null) {
            if (Lists.newArrayList(AccountDocImportJobStatus.ERROR, AccountDocImportJobStatus.DONE)
                    .contains(accountDocImportJob.getStatus())) {
                jobsById.remove(jobId);
            }
            return createResult(accountDocImportJob.getStatus(), accountDocImportJob.getException());
        } else {
            return createResult(AccountDocImportJobStatus.NOT_EXIST, null);
        }
    }

    /**
     * Groups imported documents by the string form of their doc kind id, so three documents of two
     * kinds give two keys. The same grouping goes to the script for every curator. Because the
     * loop is inside one try, a failure for one curator skips the curators after it. An empty
     * import sends nothing.
     */
    protected void sendNotifications(List<AccountDoc> importedDocuments, List<TsUser> edmCuratorUsers) {
        if (CollectionUtils.isEmpty(importedDocuments)) {
            return;
        }
        Multimap<String, AccountDoc> documentsByCategory = HashMultimap.create();
        for (AccountDoc importedDocument : importedDocuments) {
            documentsByCategory.put(importedDocument.getDocKind().getId().toString(), importedDocument);
        }
        try {
            log.info("Sending notifications to edm curator users");
            for (TsUser edmCuratorUser : edmCuratorUsers) {
                Map<String, Object> params = Maps.newHashMap();
                params.put("user", edmCuratorUser);
                params.put("importedDocumentsByCategory", documentsByCategory);

                Binding binding = new Binding(params);
                Map<String, String> scriptResults = (Map) scripting.evaluateGroovy(
                        resources.getResourceAsString(NOTIFICATION_SCRIPT),
                        binding);
                String subject = scriptResults.get("subject");
                String body = scriptResults.get("body");
                thesisMailWorker.sendEmail(edmCuratorUser, subject, body);
            }
        } catch (Exception e) {
            log.error("Error while sending import notification", e);
        }
    }

    /**
     * Creates one CardAcl per document and curator pair, so three documents and two curators give
     * six rows. Each row takes the curator's organization and, when the curator has employees, the
     * department of the first one. It runs inside the task's transaction, so the rows commit or
     * are discarded together with the documents.
     */
    protected void createCardAclForEdmCurators(List<AccountDoc> importedDocuments, List<TsUser> edmCuratorUsers) {
        for (AccountDoc importedDocument : importedDocuments) {
            for (TsUser edmCuratorUser : edmCuratorUsers) {
                CardAcl cardAcl = metadata.create(CardAcl.class);
                cardAcl.setOrganization(edmCuratorUser.getOrganization());
                cardAcl.setCard(importedDocument);
                cardAcl.setUser(edmCuratorUser);
                Employee employee = CollectionUtils.isEmpty(edmCuratorUser.getEmployees()) ? null
                        : edmCuratorUser.getEmployees().iterator().next();
                if (employee != null) {
                    cardAcl.setDepartment(employee.getDepartment());
                }
                cardAcl.setCode(14);
                persistence.getEntityManager().persist(cardAcl);
            }
        }
    }

    /**
     * Builds a result with the given status. When an exception is present it adds its message and
     * stack trace, plus the offending element's XML for AccountDocImportException.
     */
    protected AccountDocImportResult createResult(AccountDocImportJobStatus status, Exception e) {
        AccountDocImportResult result = new AccountDocImportResult();
        result.setStatus(status);
        if (e != null) {
            result.setErrorMsg(e.getMessage());
            result.setStackTrace(ExceptionUtils.getStackTrace(e));
            if (e instanceof AccountDocImportException) {
                Element element = ((AccountDocImportException) e).getElement();
                result.setErrorElementString(element.asXML());
            }
        }
        return result;
    }

    /**
     * An asynchronous acknowledgement carries only the async flag and the job id, with no status.
     */
    protected AccountDocImportResult createJobIdResponse(AccountDocImportJob accountDocImportJob) {
        AccountDocImportResult result = new AccountDocImportResult();
        result.setAsync(true);
        result.setJobId(accountDocImportJob.getJobId());
        return result;
    }

    /**
     * Later registrations for the same element name replace earlier ones.
     */
    public void register(String elementName, String beanName) {
        accountDocImportProcessors.put(elementName, beanName);
    }

    /**
     * Used by both public entry points when the license check fails; it has a message but no stack
     * trace.
     */
    protected AccountDocImportResult getLicenseErrorResult() {
        AccountDocImportResult result = new AccountDocImportResult();
        result.setStatus(AccountDocImportJobStatus.ERROR);
        result.setErrorMsg(msg("AccountDocImportException.licenseRequired"));
        return result;
    }

    /**
     * Resolves a localized message by key from the message pack of this class.
     */
    protected String msg(String s) {
        return messages.getMessage(AccountDocImportWsWorker.class, s);
    }
}
