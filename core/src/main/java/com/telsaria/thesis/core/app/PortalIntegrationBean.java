/*
 * Connects documents with an external portal: it stores publish states and error texts that the
 * portal reports, lists documents waiting for publication, creates a document from an uploaded
 * file and starts its registration process, and sends the portal author an email when registration
 * ends. Document creation copies the configured registration template, assigns a number, sets up
 * the secretary and initiator roles, and commits. Only then is the workflow started, in a second
 * transaction. Publication history comes from the entity log by matching attribute names in the
 * recorded changes. substituteUser replaces the caller's session with one for another user.
 */
package com.telsaria.thesis.core.app;

import com.google.common.base.MoreObjects;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.Emailer;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.EmailAttachment;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.security.sys.UserSessionManager;
import com.telsaria.thesis.core.config.PortalIntegrationConfig;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.thesis.core.exception.PortalIntegrationException;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfWorkerAPI;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import groovy.lang.Binding;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Every public operation opens and ends its own transaction, except the role helpers, which use
 * the entity manager of the transaction their caller already holds.
 */
@Component("ts_PortalIntegration")
public class PortalIntegrationBean implements PortalIntegration {

    protected Log log = LogFactory.getLog(PortalIntegrationBean.class);

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected WfWorkerAPI wfWorkerAPI;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Messages messages;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected DataManager dataManager;

    @Inject
    protected Resources resources;

    @Inject
    protected Emailer emailer;

    @Inject
    protected UrlWorker urlWorker;

    @Inject
    protected Scripting scripting;

    @Inject
    protected OrgStructureWorker orgStructureWorker;

    @Inject
    protected NumerationService numerationService;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    private NumerationWorker numerationWorker;

    @Inject
    private UserSessionManager userSessionManager;

    @Inject
    private UserSessionSource userSessionSource;

    @Inject
    private LicensingAPI licensingAPI;

    @Override
    public boolean getIntegrationEnabled() {
        // Both the configuration flag and the license check must be true; either one being false
        // disables integration.
        return configuration.getConfig(PortalIntegrationConfig.class).getIntegrationEnabled() && licensingAPI.getPortalIntegrationEnabled();
    }

    @Override
    public void updatePortalPublishState(UUID docId, PortalPublishState newState) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The query runs by id, so an unknown id gives an empty list and the method then
            // changes nothing and raises no error.
            List<SimpleDoc> list = em.createQuery("select e from df$SimpleDoc e" +
                    "    where e.id = :docId", SimpleDoc.class)
                    .setParameter("docId", docId)
                    .getResultList();
            for (SimpleDoc doc : list) {
                // The previous state is captured before it is overwritten, because the attachment
                // loop below compares against it.
                PortalPublishState prevState = doc.getPortalPublishState();
                doc.setPortalPublishState(newState);
                // Any error text from an earlier attempt is cleared whenever the state changes.
                doc.setPortalPublishErrorDescription(null);

                for (CardAttachment cardAttachment: doc.getAttachments()) {
                    ThesisCardAttachment thesisCardAttachment = (ThesisCardAttachment) cardAttachment;
                    // An attachment follows the document only if its own state is non-null and
                    // equal to the document's previous state, and only when the new state is
                    // PUBLISHED or UNPUBLISHED. For example, an attachment already UNPUBLISHED
                    // while the document moves from PUBLISHED to UNPUBLISHED is not touched.
                    if (thesisCardAttachment.getPortalPublishState() != null &&
                            (newState == PortalPublishState.PUBLISHED && thesisCardAttachment.getPortalPublishState() == prevState ||
                             newState == PortalPublishState.UNPUBLISHED && thesisCardAttachment.getPortalPublishState() == prevState)) {
                        thesisCardAttachment.setPortalPublishState(newState);
                        em.merge(thesisCardAttachment);
                    }
                }
                em.merge(doc);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void updatePortalPublishErrorDescription(UUID docId, String errorDescription) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            List<SimpleDoc> list = em.createQuery("select e from df$SimpleDoc e" +
                    "    where e.id = :docId", SimpleDoc.class)
                    .setParameter("docId", docId)
                    .getResultList();
            for (SimpleDoc doc : list) {
                // The limit comes from the "length" annotation in the entity metadata, so it
                // follows the column definition. For example, with length 255 a 300-character text
                // is logged and cut to its first 255 characters.
                int stringMaxLength = Integer.parseInt(doc.getMetaClass()
                        .getProperty("portalPublishErrorDescription")
                        .getAnnotations()
                        .get("length")
                        .toString()
                );
                if (errorDescription.length() > stringMaxLength) {
                    log.warn("Trying to set too long portal publish error description. It will be truncated to " + stringMaxLength + " symbols");
                    doc.setPortalPublishErrorDescription(errorDescription.substring(0, stringMaxLength));
                } else {
                    doc.setPortalPublishErrorDescription(errorDescription);
                }
                em.merge(doc);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public List<SimpleDoc> getDocsByPublishState(PortalPublishState portalPublishState) {
        Transaction tx = persistence.createTransaction();
        try {
            // Documents that already carry an error description are left out, so failed documents
            // are not returned again until updatePortalPublishState clears the error. The state is
            // bound by its id rather than by the enum value.
            return persistence.getEntityManager().createQuery(
                    "select d from df$SimpleDoc d" +
                            "    where d.portalPublishState = :state" +
                            "    and d.portalPublishErrorDescription is null", SimpleDoc.class)
                    .setParameter("state", portalPublishState.getId())
                    .setView(
                            metadata.getViewRepository()
                                    .getView(SimpleDoc.class, "portal-publish")
                                    .setLoadPartialEntities(true))
                    .getResultList();
        } finally {
            tx.end();
        }
    }

    @Override
    public SimpleDoc createDocAndStartRegistration(String portalAuthorName, String portalAuthorEmail, UUID fileDescriptorId, String subject) throws PortalIntegrationException {
        PortalIntegrationConfig portalIntegrationConfig = configuration.getConfig(PortalIntegrationConfig.class);
        SimpleDoc registrationTemplate = portalIntegrationConfig.getRegistrationTemplate();
        // Checked before any session change or transaction, so a missing template leaves nothing
        // behind.
        if (registrationTemplate == null)
            throw new PortalIntegrationException("Registration template is not set");

        // If the session is acting for a substituted user, that user becomes the session's own
        // user and the substitution is cleared. Both creator fields set below then refer to the
        // same user.
        User substitutedUser = userSessionSource.getUserSession().getSubstitutedUser();
        if (null != substitutedUser) {
            userSessionSource.getUserSession().setUser(substitutedUser);
            userSessionSource.getUserSession().setSubstitutedUser(null);
        }

        Transaction tx = persistence.createTransaction();
        SimpleDoc doc;
        Proc docRegistrationProc;
        try {
            EntityManager em = persistence.getEntityManager();
            FileDescriptor fd = em.find(FileDescriptor.class, fileDescriptorId);

            doc = metadata.create(SimpleDoc.class);

            DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(doc);

            doc.setPortalAuthorName(portalAuthorName);
            doc.setPortalAuthorEmail(portalAuthorEmail);
            doc.setFromPortal(true);

            CardAttachment cardAttachment = metadata.create(CardAttachment.class);
            String attachmentExtension = fd.getExtension();
            // The file name loses the dot and the extension. For example, "report.pdf" with
            // extension "pdf" becomes "report". A name with no extension is used as it is.
            if (!StringUtils.isEmpty(attachmentExtension)) {
                cardAttachment.setName(fd.getName().substring(0, fd.getName().lastIndexOf(fd.getExtension()) - 1));
            } else {
                cardAttachment.setName(fd.getName());
            }
            cardAttachment.setAttachType(attachmentWorker.getDefaultAttachmentType());
            cardAttachment.setFile(fd);
            cardAttachment.setCard(doc);
            cardAttachment.setVersionNum(1);

            // The new document, its office data and the first version of the attachment are
            // persisted before the template copy, in the same transaction.
            em.persist(doc);
            em.persist(docOfficeData);
            em.persist(cardAttachment);

            // The template from the configuration is reloaded with the "copy" view before anything
            // is copied from it.
            LoadContext<? extends SimpleDoc> ctx = new LoadContext(registrationTemplate.getClass())
                    .setId(registrationTemplate.getId())
                    .setView("copy");

            registrationTemplate = dataManager.load(ctx);

            Set<Entity> entitiesToCommit = new HashSet<>();

            // copyFrom collects the extra entities it needs into the set. The loop below persists
            // them so they commit together with the document.
            doc.copyFrom(registrationTemplate, entitiesToCommit);

            if (registrationTemplate.getDocOfficeData() != null) {
                docOfficeData.copyFrom(registrationTemplate.getDocOfficeData(), entitiesToCommit);
            }

            for (Entity entity : entitiesToCommit) {
                em.persist(entity);
            }

            // A number is assigned only when the template copy left it blank. If the numerator
            // returns null, the number stays blank.
            if (StringUtils.isBlank(doc.getNumber())) {
                String num = numerationWorker.getNextNumber(doc);
                if (num != null) {
                    doc.setNumber(num);
                }
            }

            doc.setTheme(subject);
            // Set after the template copy, so the template's theme and comment are replaced, with
            // the template comment kept as a prefix.
            doc.setComment(getImportedPortalDocDescription(registrationTemplate.getComment(), portalAuthorName, portalAuthorEmail, fd));
            doc.setCreator(userSessionSource.getUserSession().getUser());
            doc.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

            // This runs inside the open transaction because it may persist a new initiator role. A
            // null result means no usable secretary was found, and the document is then saved
            // without a process.
            docRegistrationProc = correctRegistrationProc(doc);
            if (null != docRegistrationProc) {
                doc.setProc(docRegistrationProc);
            }

            tx.commit();
        } finally {
            tx.end();
        }

        // The workflow starts only after the document has been committed, in its own transaction.
        // Nothing is started when no registration process was resolved.
        startDocRegistrationProc(doc, docRegistrationProc);

        return doc;
    }

    /**
     * Skips silently when either argument is null, so callers can pass the result of
     * correctRegistrationProc directly.
     */
    protected void startDocRegistrationProc(SimpleDoc doc, Proc docRegistrationProc) {
        if (null != docRegistrationProc && null != doc) {
            Transaction tx = persistence.createTransaction();
            try {
                wfEngineAPI.startProcess(doc);
                tx.commit();
            } finally {
                tx.end();
            }
        }
    }

    protected String getImportedPortalDocDescription(String templateComment, String portalAuthorName, String portalAuthorEmail, FileDescriptor fd) {
        // The message is built from the current timestamp, the author name, the author email and
        // the file name.
        String importedPortalDocDescriptionMsg = messages.formatMessage(PortalIntegrationBean.class, "importedPortalDocDescription", timeSource.currentTimestamp(), portalAuthorName, portalAuthorEmail, fd.getName());
        if (null != templateComment) {
            // The template comment and the import message are joined by ". ". For example, "Check
            // urgency" becomes "Check urgency. " followed by the import message.
            return StringUtils.join(new String[]{templateComment, importedPortalDocDescriptionMsg}, ". ");
        } else {
            return importedPortalDocDescriptionMsg;
        }
    }

    /**
     * Scans the document's roles that belong to a process with the jBPM key "Registration". It
     * remembers that process, a Secretary role that has a user, and any Initiator role. The
     * Initiator is then pointed at the secretary's user, or created if it is absent.
     */
    protected Proc correctRegistrationProc(SimpleDoc doc) {
        Proc registrationProc = null;
        CardRole secretaryCardRole = null;
        CardRole initiatorCardRole = null;
        for (CardRole cardRole: doc.getRoles()) {
            if ("Registration".equals(cardRole.getProcRole().getProc().getJbpmProcessKey())) {
                if ("Secretary".equals(cardRole.getCode())) {
                    if (null == cardRole.getUser()) {
                        log.warn("Failed to start registration process for document from Portal. User for secretary role of registration process is not defined." );
                        // Scanning stops at the first Secretary role that has no user. If no
                        // Secretary with a user was recorded before that point, null is returned
                        // and no process is started.
                        break;
                    } else {
                        secretaryCardRole = cardRole;
                    }
                }
                if ("Initiator".equals(cardRole.getCode())) {
                    initiatorCardRole = cardRole;
                }

                // The first matching role fixes the process; later roles are assumed to belong to
                // the same process.
                if (null == registrationProc) {
                    registrationProc = cardRole.getProcRole().getProc();
                }
            }
        }

        if (null == secretaryCardRole) {
            return null;
        } else {
            if (null != initiatorCardRole) {
                initiatorCardRole.setUser(secretaryCardRole.getUser());
            } else {
                CardRole initiatorForRegistration = createDocInitiatorCardRole(doc, registrationProc, secretaryCardRole);
                doc.getRoles().add(initiatorForRegistration);
            }
            return registrationProc;
        }
    }

    /**
     * Must be called inside an active transaction, because the new role is persisted through the
     * current entity manager. Its code and sort order are taken from the process's Initiator role,
     * and email and card-info notifications are both turned on.
     */
    protected CardRole createDocInitiatorCardRole(SimpleDoc doc, Proc registrationProc, CardRole secretaryCardRole) {
        ProcRole secretaryProcRole = secretaryCardRole.getProcRole();
        ProcRole initiatorProcRole = getDocInitiatorProcRole(registrationProc);

        EntityManager em = persistence.getEntityManager();

        CardRole cardRole = metadata.create(CardRole.class);
        cardRole.setProcRole(initiatorProcRole);
        cardRole.setCode(initiatorProcRole.getCode());
        cardRole.setCard(doc);
        cardRole.setNotifyByEmail(Boolean.TRUE);
        cardRole.setNotifyByCardInfo(Boolean.TRUE);
        cardRole.setSortOrder(initiatorProcRole.getSortOrder());
        cardRole.setUser(secretaryCardRole.getUser());
        em.persist(cardRole);

        return cardRole;
    }

    /**
     * Returns the first Initiator role of the given process that is not soft-deleted.
     */
    protected ProcRole getDocInitiatorProcRole(Proc registrationProc) {
        return persistence.getEntityManager()
                .createQuery("select r from wf$ProcRole r" +
                        "    where r.proc.id = :procId" +
                        "    and r.code = :code" +
                        "    and r.deleteTs is null", ProcRole.class)
                .setParameter("procId", registrationProc.getId())
                .setParameter("code", "Initiator")
                .getFirstResult();
    }

    /**
     * Chooses the success or failure email script, gives it the document, a short editor link, the
     * secretary's employee and, on failure, the cancel reason, then mails the script's result to
     * the portal author.
     */
    @Override
    public void sendRegistrationFinishedNotification(SimpleDoc doc, boolean success, User secretary) {
        String email = doc.getPortalAuthorEmail();
        // Without an author email nothing is sent; the skip is only logged at info level.
        if (StringUtils.isEmpty(email)) {
            log.info("Cannot send portal registration notification for doc " + doc.getId() + " PortalAuthorEmail is null");
            return;
        }

        PortalIntegrationConfig portalIntegrationConfig = configuration.getConfig(PortalIntegrationConfig.class);
        String registrationSuccessScriptPath = success ? portalIntegrationConfig.getRegistrationSuccessEmailTemplatePath() : portalIntegrationConfig.getRegistrationFailedEmailTemplatePath();

        String editorLongUrl = urlWorker.getEditorLongUrl(doc, false);
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        // The long editor URL is shortened against the web application URL from the global
        // configuration.
        String editorShortUrl = urlWorker.generateUrlByNumerator(config.getWebAppUrl(), editorLongUrl);

        Employee secretaryEmpl = null;
        if (null != secretary) {
            secretaryEmpl = orgStructureWorker.getEmployeeByUser(secretary);
        } else {
            // When no secretary is passed in, the first actor in the Secretary role of the
            // Registration process is used. If there is none, the script receives null.
            List<User> secretaryUsers = wfWorkerAPI.getProcessActors(doc, "Registration", "Secretary");
            if (!secretaryUsers.isEmpty()) {
                secretaryEmpl = orgStructureWorker.getEmployeeByUser(secretaryUsers.get(0));
            }
        }

        Binding binding = new Binding();

        binding.setVariable("doc", doc);
        binding.setVariable("docUrl", editorShortUrl);
        binding.setVariable("secretary", secretaryEmpl);
        if (!success) {
            String failReason = getAssignmentComment(doc);
            binding.setVariable("failReason", failReason);
        }

        // The script is expected to put "subject" and "body" into the binding, and the lines below
        // read them back.
        scripting.runGroovyScript(registrationSuccessScriptPath, binding);

        String subject = binding.getVariable("subject").toString();
        String body = binding.getVariable("body").toString();

        try {
            // A failed send is only logged, so the caller never sees an email failure.
            emailer.sendEmail(email, subject, body, new EmailAttachment[0]);
        } catch (EmailException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Returns the newest non-null comment on a "Canceled" assignment of a Registration process for
     * this card, or an empty string when there is none. Query errors are logged and also give an
     * empty string.
     */
    private String getAssignmentComment(SimpleDoc doc) {
        if (doc == null)
            return "";
        Transaction tx = persistence.createTransaction();
        try {
            return MoreObjects.firstNonNull(persistence.getEntityManager()
                    .createQuery("select a.comment from wf$Assignment a" +
                            "    where a.card.id = :cardId" +
                            "    and a.proc.id in (select p.id from wf$Proc p" +
                            "        where p.code = 'Registration')" +
                            "    and a.name = 'Canceled'" +
                            "    and a.comment is not null order by a.finished desc", String.class)
                    .setParameter("cardId", doc.getId())
                    .getFirstResult(), "");
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            return "";
        } finally {
            tx.end();
        }
    }

    @Override
    public UserSession substituteUser(User substitutedUser) {
        UserSession currentSession = userSessionSource.getUserSession();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // The user is reloaded by id, so the new session is built from the stored record
            // rather than from the object that was passed in.
            User user = em.find(User.class, substitutedUser.getId());
            if (user == null)
                throw new NoResultException("User not found");

            // The new session is derived from the current one. After the commit the old session is
            // removed and the new one stored, so the caller must use the returned session from
            // then on.
            UserSession session = userSessionManager.createSession(currentSession, user);

            tx.commit();

            userSessionManager.removeSession(currentSession);
            userSessionManager.storeSession(session);

            return session;
        }
        finally {
            tx.end();
        }
    }

    @Override
    public Date getLastPublicationStateChangeDate(SimpleDoc doc) {
        EntityLogItem entityLogItem = getLastSimpleDocAttributeChangeDate(doc, "portalPublishState");
        return null == entityLogItem ? null : entityLogItem.getEventTs();
    }

    @Override
    public Date getLastPublicationErrorDescriptionAppear(SimpleDoc doc) {
        EntityLogItem entityLogItem = getLastSimpleDocAttributeChangeDate(doc, "portalPublishErrorDescription");
        return null == entityLogItem ? null : entityLogItem.getEventTs();
    }

    @Override
    public User getLastPublishStateChangeUser(SimpleDoc doc) {
        EntityLogItem entityLogItem = getLastSimpleDocAttributeChangeDate(doc, "portalPublishState");
        return null == entityLogItem ? null : entityLogItem.getUser();
    }

    /**
     * Finds the entity log record for the document whose change text contains the attribute name
     * and whose event time is later than that of every other matching record. For example,
     * attrName "portalPublishState" is matched with the pattern "%portalPublishState%". Returns
     * null for a null document, when nothing matches, or when the query fails (the failure is
     * logged).
     */
    protected EntityLogItem getLastSimpleDocAttributeChangeDate(SimpleDoc doc, String attrName) {
        if (doc == null)
            return null;
        Transaction tx = persistence.createTransaction();
        try {
            return persistence.getEntityManager().createQuery(
                    "select l from sec$EntityLog l" +
                            "    where l.entityRef.entityId = ?1" +
                            "    and l.changes like ?2" +
                            "   and l.eventTs > all (select el.eventTs from sec$EntityLog el" +
                            "        where el.entityRef.entityId = ?1" +
                            "    and el.changes like ?2" +
                            "    and el.id <> l.id) order by l.createTs desc", EntityLogItem.class)
                    .setParameter(1, doc.getId())
                    .setParameter(2, "%" + attrName + "%")
                    .setView(
                            viewRepository.getView(EntityLogItem.class, "edit")
                                    .setLoadPartialEntities(true))
                    .getFirstResult();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return null;
        } finally {
            tx.end();
        }
    }
}
