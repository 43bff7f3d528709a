/*
 * Connects document workflow cards to electronic document exchange operators. Scheduled entry
 * points send waiting documents, poll states and inbound documents, push response signatures and
 * purge old events. For each OperatorEdm they obtain a LegalDocApi from the repository and hand it
 * the provider work, while this class handles the database side. Inbound documents first get a
 * proc, a card proc and card roles in one transaction; a second transaction starts their processes
 * and saves the operator's cursor fields. EdmSending rows link a card to its exchange state; a
 * package sending has child sendings for its documents, and EdmSignatureDetails records the
 * prepared attachment and signer for each document.
 */
package com.telsaria.thesis.core.legaldocintegration;

import Diadoc.Api.Proto.DocumentTypeProtos;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AttachmentWorker;
import com.telsaria.thesis.core.app.ImportHelper;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocReceivingMethod;
import com.telsaria.thesis.core.entity.EdmSending;
import com.telsaria.thesis.core.entity.EdmSignatureDetails;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.enums.EdmSendingType;
import com.telsaria.thesis.core.enums.EdmState;
import com.telsaria.thesis.core.legaldocintegration.common.InboundDocInitProcessInfo;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.thesis.core.legaldocintegration.diadoc.sending.DiadocSendingManager;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.api.Execution;
import org.jbpm.api.ExecutionService;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("ts_LegalDocIntegrationApi")
@DependsOn({"workflow_WfEngine"})
public class LegalDocIntegrationWorker implements LegalDocIntegrationApi {

    // Static logger used by most methods; the instance field log below writes to the same category
    // and is used by the sending, contractor-check and zip methods.
    private static final Log LOG = LogFactory.getLog(LegalDocIntegrationWorker.class);

    // Fallback lifetime for stored document events, used when the configuration property is
    // absent, not numeric, or below 1.
    protected static final int EDM_DOCUMENT_EVENTS_DEFAULT_LIFETIME_IN_DAYS = 30;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected LicensingAPI licensingAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected Authentication authentication;

    @Inject
    protected WfEngineAPI wfEngine;

    // Resolves an OperatorEdm to its provider-specific LegalDocApi or provider object; the
    // provider calls in this class go through it.
    @Inject
    protected LegalDocApiRepository legalDocProvidersRepository;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected NumerationWorker numerationWorker;
    
    @Inject
    protected AttachmentWorker attachmentWorker;

    @Inject
    protected DiadocSendingManager diadocSendingManager;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected ImportHelper importHelper;

    // Decides, per inbound document, which process and roles it should receive; a null answer
    // leaves the document without a process.
    @Inject
    protected InboundDocInitProcessInfoProvider inboundDocInitProcessInfoProvider;

    @Inject
    protected PackageDocService packageDocService;

    protected Log log = LogFactory.getLog(LegalDocIntegrationWorker.class);

    // Runs once after injection. From then on, any process cancellation reported by the workflow
    // engine cascades into the card's exchange rows through cancelEdmSendingByCard.
    @PostConstruct
    public void init() {
        wfEngine.addListener(new WfEngineAPI.Listener() {
            @Override
            public void onProcessCancel(Card card) {
                cancelEdmSendingByCard(card);
            }
        });
    }

    // Registered as the listener for process cancellation. For a package, this cancels the package
    // sending and its child sendings, and deletes signature details of every document in the
    // package. For any other card, it touches only that card's own rows. Bulk JPQL updates bypass
    // entity listeners and the persistence context.
    protected void cancelEdmSendingByCard(Card card) {
        // tx.end in the finally block rolls back whatever was not committed, so if either bulk
        // statement throws, neither the state change nor the deletion is kept.
        Transaction tx = persistence.getTransaction();
        try {
            if (card instanceof PackageDoc) {

                // The subquery catches child sendings through their parent package sending. The
                // children may point at the documents instead of the package.
                em().createQuery(
                        "update ts$EdmSending s "
                                + "set s.edmState = :edmState "
                                + "where s.card.id = :cardId "
                                + "or s.parentEdmSending in (select s2 from ts$EdmSending s2 "
                                + "where s2.card.id = :cardId)")
                        .setParameter("cardId", card.getId())
                        .setParameter("edmState", EdmState.CANCELED.getId())
                        .executeUpdate();

                // Signature details are stored per document, so for a package they are found
                // through df$Doc.packageDoc and not through the package id itself.
                em().createQuery(
                        "delete from ts$EdmSignatureDetails a "
                                + "where a.card.id in (select d.id from df$Doc d where d.packageDoc.id = :cardId)")
                        .setParameter("cardId", card.getId())
                        .executeUpdate();
            } else {
                // Only sendings whose card is this card are cancelled here; a plain document's
                // sending that belongs to some package sending is reached only when the package
                // itself is cancelled.
                em().createQuery(
                        "update ts$EdmSending s "
                                + "set s.edmState = :edmState "
                                + "where s.card.id = :cardId")
                        .setParameter("cardId", card.getId())
                        .setParameter("edmState", EdmState.CANCELED.getId())
                        .executeUpdate();

                em().createQuery(
                        "delete from ts$EdmSignatureDetails a where a.card.id = :cardId")
                        .setParameter("cardId", card.getId())
                        .executeUpdate();
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public Role loadEdmCuratorRole() {
        // Looks up the role by its fixed name "EdmCuratorRole", the same name
        // getAllEdmCuratorUsers filters users by; the first match is returned, or null when no
        // such role exists.
        Transaction tx = persistence.getTransaction();
        try {
            Role result = em().createQuery(
                    "select r from sec$Role r "
                            + "   where r.name = :roleName", Role.class)
                    .setParameter("roleName", "EdmCuratorRole")
                    .getFirstResult();

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public DocReceivingMethod loadOperatorEdmReceivingMethod() {
        // Loads the fixed receiving method with soft deletion on, so a soft-deleted record yields
        // null here.
        return loadDocReceivingMethod(ThesisConstants.OPERATOR_EDM_RECEIVING_METHOD_ID, true);
    }

    // The softDeletion flag is applied to the callback's entity manager before the lookup: true
    // hides soft-deleted rows, false returns them as well.
    protected DocReceivingMethod loadDocReceivingMethod(final UUID id, final boolean softDeletion) {
        return persistence.getTransaction().execute(new Transaction.Callable<DocReceivingMethod>() {
            @Override
            public DocReceivingMethod call(EntityManager em) {
                em.setSoftDeletion(softDeletion);
                return em.find(DocReceivingMethod.class, id);
            }
        });
    }

    @Override
    public boolean isExistsOrSoftDeletedOperatorEdmReceivingMethod() {
        // Soft deletion is switched off so a soft-deleted row still counts. For the same id,
        // loadOperatorEdmReceivingMethod returns null while this returns true.
        DocReceivingMethod docReceivingMethod = loadDocReceivingMethod(ThesisConstants.OPERATOR_EDM_RECEIVING_METHOD_ID, false);
        return docReceivingMethod != null;
    }

    @Override
    public DocKind loadEdmIncomeDocKind() {
        // Same pattern as the receiving method: loaded with soft deletion on, so a soft-deleted
        // kind comes back as null.
        return loadDocKind(ThesisConstants.EDM_INCOME_DOC_KIND_ID, true);
    }

    protected DocKind loadDocKind(final UUID id, final boolean softDeletion) {
        return persistence.getTransaction().execute(new Transaction.Callable<DocKind>() {
            @Override
            public DocKind call(EntityManager em) {
                em.setSoftDeletion(softDeletion);
                return em.find(DocKind.class, id);
            }
        });
    }

    @Override
    public boolean isExistsOrSoftDeletedEdmIncomeDocKind() {
        // Returns true for a soft-deleted kind as well, because loadDocKind is called with soft
        // deletion off.
        DocKind docKind = loadDocKind(ThesisConstants.EDM_INCOME_DOC_KIND_ID, false);
        return docKind != null;
    }

    @Override
    public void processEdmSendingDocs() {
        // Both scheduled entry points share sendWaitingDocs and differ only in which sending state
        // they select.
        sendWaitingDocs(EdmState.OUTBOUND_WAITING_TO_SEND);
    }

    @Override
    public void processEdmSendingRetryDocs() {
        // Picks up sendings left in the retry state; per sendWaitingDocs, failures here never
        // signal the workflow with "Error".
        sendWaitingDocs(EdmState.OUTBOUND_EDM_SENDING_RETRY);
    }

    // Each operator is processed on its own, and every provider step is wrapped separately. One
    // failing operator or step is logged and does not stop the others, and inbound docs may still
    // be created after a state check fails.
    @Override
    public void processDocsStates() {
        // With the integration not licensed, no operator is contacted and nothing is saved.
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        // Operators are loaded in a transaction of their own, so the instances are detached;
        // provider calls may change their cursor fields in memory, and those changes are detected
        // later by isOperatorEdmChanged.
        for (OperatorEdm operatorEdm : loadEdmOperators()) {
            LegalDocApi legalDocProviderApi;

            try {
                // If no provider API can be obtained, the operator is skipped entirely, including
                // the cursor save at the end of the loop body.
                legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
                continue;
            }

            try {
                // Provider steps run in a fixed order: document events, then outbound states, then
                // new inbound documents. Each step runs even if an earlier one failed.
                legalDocProviderApi.checkEdmDocumentEvents();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

            try {
                legalDocProviderApi.checkDocsStates();
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
                // continue!
            }

            // Stays null when checkInboundDocs throws, which sends the loop down the same path as
            // an empty result.
            List<Doc> createdDocs = null;
            try {
                createdDocs = legalDocProviderApi.checkInboundDocs();
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
                // continue!
            }

            // When there are no new inbound docs, the operator is saved only if its tracked cursor
            // fields moved. If there are new docs, the operator is merged inside
            // inboundDocsStartProcesses instead, in the same transaction that starts their
            // processes.
            if (CollectionUtils.isEmpty(createdDocs)) {
                if (isOperatorEdmChanged(operatorEdm)) {
                    saveOperatorEdmChanges(operatorEdm);
                }
                continue;
            }

            // Init must run before start. Start only launches processes for documents whose proc
            // was set during init, and it relies on the list entries that init replaced with
            // managed copies.
            inboundDocsInitProcesses(createdDocs);
            inboundDocsStartProcesses(createdDocs, operatorEdm);
        }
    }

    /**
     * Is OperatorEdm entity was changed during integration processing.
     */
    protected boolean isOperatorEdmChanged(OperatorEdm operatorEdm) {
        //fields we track for modification during integration API methods execution
        List<String> trackedParams = Arrays.asList(
                "afterIndexKey", "lastInboundDate", "lastDocEventDate", "lastDocEventAfterIndexKey");

        // Compares the in-memory operator with the row as stored, using property access by name.
        // For example, if checkInboundDocs advanced afterIndexKey but found no new documents, the
        // values differ and the result is true.
        boolean result = false;

        Transaction tx = persistence.getTransaction();
        try {
            // The stored row is read fresh inside this transaction, so it holds the values as they
            // were before the provider calls changed the detached instance.
            OperatorEdm operatorEdmOld = em().find(OperatorEdm.class, operatorEdm.getId());

            for (final String param : trackedParams) {
                if ( !Objects.equals(operatorEdm.getValue(param), operatorEdmOld.getValue(param)) ) {
                    result = true;
                    break;
                }
            }

            tx.commit();
            return result;

        } finally {
            tx.end();
        }
    }

    @Override
    public void processDocsPreparation() {
        // Same licence gate and per-operator isolation as processDocsStates. No operator fields
        // are saved here, so cursor changes made during prepareDocs are not persisted by this
        // method.
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }
        for (OperatorEdm operatorEdm : loadEdmOperators()) {
            LegalDocApi legalDocProviderApi;

            try {
                legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                continue;
            }

            try {
                legalDocProviderApi.prepareDocs();
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

        }
    }

    // All documents are initialised in one transaction. If one fails, the whole batch is rolled
    // back and logged, and the caller still goes on to start processes. A document without a proc
    // is then simply skipped at start.
    protected void inboundDocsInitProcesses(List<Doc> createdInboundDocs) {
        // createTransaction opens a separate transaction, so the init batch commits or rolls back
        // on its own, independently of the later start step.
        Transaction tx = persistence.createTransaction();
        try {
            //card proc cache
            Map<String, Proc> procPool = new HashMap<String, Proc>();
            //card proc role cache:
            Map<Pair<String, String>, ProcRole> procRolePool = new HashMap<Pair<String, String>, ProcRole>();

            List<Doc> initializedDocs = new ArrayList<>(createdInboundDocs.size());
            for (Doc createdDoc : createdInboundDocs) {
                // The document is reloaded into this transaction, so setProc, the card proc and
                // the card roles attach to a managed instance.
                Doc doc = em().find(createdDoc.getClass(), createdDoc.getId());
                inboundDocInitProcesses(doc, null, procPool, procRolePool);
                // Each child of a package is initialised with the package as parentDoc, so the
                // provider can choose a different process or roles for documents inside a package.
                if (doc instanceof PackageDoc) {
                    PackageDoc parentDoc = (PackageDoc) doc;
                    for (Doc childDoc : parentDoc.getDocs()) {
                        inboundDocInitProcesses(childDoc, parentDoc, procPool, procRolePool);
                    }
                }
                em().merge(doc);
                // After commit, the caller's list entry is replaced with the reloaded instance, so
                // the later start step sees the proc assigned here.
                initializedDocs.add(doc);
            }

            tx.commit();
            // initializedDocs has the same order and size as the input, so set(i) swaps each entry
            // in place. An exception before this point leaves the caller's list exactly as it was.
            for (int i = 0; i < initializedDocs.size(); i++) {
                createdInboundDocs.set(i, initializedDocs.get(i));
            }
        } catch (Exception e) {
            //if error occurred during inbound doc init -> show log message, but still continue!
            LOG.error(ExceptionUtils.getStackTrace(e));
            return;
        } finally {
            tx.end();
        }
    }

    // Does nothing when the provider returns no init info. The pools are optional caches keyed by
    // proc code and by the pair (procCode, roleCode). They avoid repeated lookups across a batch.
    // With null pools, every call queries again.
    protected void inboundDocInitProcesses(Doc createdInboundDoc, @Nullable PackageDoc parentDoc,
                                           @Nullable Map<String, Proc> procPool,
                                           @Nullable Map<Pair<String, String>, ProcRole> procRolePool) {
        InboundDocInitProcessInfo initProcessInfo = inboundDocInitProcessInfoProvider.getInitProcessInfo(createdInboundDoc, parentDoc);
        if (initProcessInfo != null) {
            // The cache stores whatever getProcByCode returns. A missing code stores null, and the
            // next get treats that as a miss and queries again.
            Proc docProc = null;
            if (procPool != null) {
                docProc = procPool.get(initProcessInfo.getProcCode());
            }
            if (docProc == null) {
                docProc = getProcByCode(initProcessInfo.getProcCode());
                if (procPool != null) {
                    procPool.put(initProcessInfo.getProcCode(), docProc);
                }
            }
            createdInboundDoc.setProc(docProc);

            createCardProc(createdInboundDoc, docProc);

            // Card roles are created only when the provider names a role code; the sec role, and
            // the reserve role if given, decide which users receive it.
            if (initProcessInfo.getProcRoleCode() != null) {
                createProcCardRoles(createdInboundDoc,
                        initProcessInfo.getProcCode(),
                        initProcessInfo.getProcRoleCode(),
                        initProcessInfo.getSecRole(),
                        initProcessInfo.getReserveSecRole(),
                        procRolePool);
            }
        }
    }

    protected void inboundDocsStartProcesses(List<Doc> createdInboundDocs, OperatorEdm operatorEdm) {
        Transaction tx = persistence.createTransaction();
        // If any startProcess throws, the commit is skipped and tx.end rolls back the operator
        // merge along with the starts. The exception is not caught here or in processDocsStates,
        // so the remaining operators in that loop are not processed.
        try {
            // The operator cursor is merged in the same transaction as the process starts, so it
            // is only saved if every start succeeds.
            em().merge(operatorEdm);

            for(Doc doc: createdInboundDocs) {
                // Documents without a proc, either because the provider gave no init info or
                // because init failed, are passed over.
                if (doc.getProc() != null) {
                    wfEngine.startProcess(doc);
                }
                if (doc instanceof PackageDoc) {
                    // Children are checked on their own, since a package having a proc says
                    // nothing about its documents.
                    for (Doc childDoc : ((PackageDoc) doc).getDocs()) {
                        if (childDoc.getProc() != null) {
                            wfEngine.startProcess(childDoc);
                        }
                    }
                }
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    // Persists the detached operator's changed cursor fields in a new transaction; used when no
    // inbound documents were created.
    protected void saveOperatorEdmChanges(OperatorEdm operatorEdm) {
        Transaction tx = persistence.createTransaction();
        try {
            em().merge(operatorEdm);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    // The card-process link is created active and persisted through em(), so it has to be called
    // inside an open transaction such as the init batch.
    protected void createCardProc(Doc doc, Proc proc) {
        CardProc cardProc = metadata.create(CardProc.class);
        cardProc.setProc(proc);
        cardProc.setActive(true);
        cardProc.setCard(doc);

        em().persist(cardProc);
    }

    // Returns the first process with that code, or null if none. It uses the current entity
    // manager and therefore needs a surrounding transaction.
    protected Proc getProcByCode(String code) {
        return em().createQuery(
                "select p from wf$Proc p "
                        + "   where p.code = :procCode", Proc.class)
                .setParameter("procCode", code)
                .getFirstResult();
    }

    // One CardRole is persisted for each user found, all sharing the same proc role and code, sort
    // order 0 and both notification flags on. With no users found, nothing is created.
    protected void createProcCardRoles(TsCard card, String procCode, String roleCode,
                                       String secRoleCode, @Nullable String reserveSecRoleCode,
                                       @Nullable Map<Pair<String, String>, ProcRole> procRolePool) {
        ProcRole procRole = null;
        if (procRolePool != null) {
            // The cache key is the pair (procCode, roleCode), because the same role code can exist
            // in different processes.
            procRole = procRolePool.get(new Pair<String, String>(procCode, roleCode));
        }
        if (procRole == null) {
            procRole = loadProcRole(procCode, roleCode);
            if (procRolePool != null) {
                procRolePool.put(new Pair<String, String>(procCode, roleCode), procRole);
            }
        }

        List<TsUser> usersToAssign = getAllUsersWithSecRole(secRoleCode, reserveSecRoleCode);
        for (TsUser userToAssign : usersToAssign) {
            CardRole cardRole = metadata.create(CardRole.class);
            cardRole.setProcRole(procRole);
            cardRole.setCode(roleCode);
            cardRole.setNotifyByCardInfo(true);
            cardRole.setNotifyByEmail(true);
            cardRole.setCard(card);
            cardRole.setUser(userToAssign);
            cardRole.setSortOrder(0);

            em().persist(cardRole);
        }
    }

    // Finds the process with the fixed code "EdmReceiving", first match or null, inside the
    // caller's transaction.
    protected Proc getEdmReceivingProc() {
        return em().createQuery(
                "select p from wf$Proc p "
                        + "   where p.code = :edmReceivingCode", Proc.class)
                .setParameter("edmReceivingCode", "EdmReceiving")
                .getFirstResult();
    }

    // Unlike createProcCardRoles, there is no cache here: each call queries the proc role again
    // and assigns it to every curator user.
    protected void createEdmCuratorCardRoles(TsCard card, String procCode, String roleCode) {
        ProcRole edmCuratorProcRole = loadProcRole(procCode, roleCode);

        List<TsUser> usersToAssign = getAllEdmCuratorUsers();
        for (TsUser userToAssign : usersToAssign) {
            createEdmCuratorCardRole(card, userToAssign, edmCuratorProcRole);
        }
    }

    protected void createEdmCuratorCardRole(Card card, User user, ProcRole edmCuratorProcRole) {
        CardRole cardRole = metadata.create(CardRole.class);
        cardRole.setProcRole(edmCuratorProcRole);
        // The card role's code is copied from the proc role instead of being passed in.
        cardRole.setCode(edmCuratorProcRole.getCode());
        cardRole.setNotifyByCardInfo(true);
        cardRole.setNotifyByEmail(true);
        cardRole.setCard(card);
        cardRole.setUser(user);
        cardRole.setSortOrder(0);

        em().persist(cardRole);
    }

    // Falls back to the reserve role only when the primary role has no active users. The result
    // can still be empty, and then no card roles are created.
    protected List<TsUser> getAllUsersWithSecRole(final String secRoleCode, final @Nullable String reserveSecRoleCode) {
        return persistence.getTransaction().execute(new Transaction.Callable<List<TsUser>>() {
            @Override
            public List<TsUser> call(EntityManager em) {
                List<TsUser> users = getUsersWithSecRole(secRoleCode);

                if (users.isEmpty() && (reserveSecRoleCode != null)) {
                    users = getUsersWithSecRole(reserveSecRoleCode);
                }
                return users;
            }
        });
    }

    @Override
    public List<TsUser> getAllEdmCuratorUsers() {
        // Falls back to active members of "Administrators" when no active user has
        // "EdmCuratorRole". For example, with no curators and two active administrators, both
        // administrators are returned.
        return persistence.getTransaction().execute(new Transaction.Callable<List<TsUser>>() {
            @Override
            public List<TsUser> call(EntityManager em) {
                List<TsUser> users = getUsersWithSecRole("EdmCuratorRole");

                if (users.isEmpty()) {
                    users = getUsersWithSecRole("Administrators");
                }
                return users;
            }
        });
    }

    // A proc role is identified by its process code and its own code; the first match is returned,
    // or null.
    protected ProcRole loadProcRole(String procCode, String roleCode) {
        return em().createQuery(
                "select r from wf$ProcRole r "
                        + "  where r.proc.code = :procCode "
                        + "  and r.code = :roleCode", ProcRole.class)
                .setParameter("procCode", procCode)
                .setParameter("roleCode", roleCode)
                .getFirstResult();
    }

    // Despite the parameter name, the value is matched against the role's name, and only active
    // users are returned.
    protected List<TsUser> getUsersWithSecRole(String roleCode) {
        return em().createQuery(
                "select r.user from sec$UserRole r "
                        + "   where r.role.name = :roleCode "
                        + "   and r.user.active = true", TsUser.class)
                .setParameter("roleCode", roleCode)
                .getResultList();
    }

    // Each failed sending is only logged. Successful sendings move to INBOUND_WAITING and are
    // committed together at the end. A package's children move along with it.
    @Override
    public void processIncomeDocsWithResponseSignatures() {
        // One new transaction spans the whole batch; the sendings loaded below become managed in
        // it, so the state changes made in the loop are written by the single commit.
        Transaction tx = persistence.createTransaction();
        try {
            List<EdmSending> edmSendings = loadEdmSendingsWithInboundSignatures();

            for (EdmSending edmSending : edmSendings) {
                // A missing box id gives a null operator here. Any failure from the provider
                // lookup is caught per sending below.
                OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());

                try {
                    LegalDocApi api = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
                    // A package sends one response for the whole package, and its child sendings
                    // follow the parent into INBOUND_WAITING.
                    if (EdmSendingType.PACKAGE.equals(edmSending.getEdmSendingType())) {
                        api.sendPackageResponseSignature(edmSending);
                        List<EdmSending> childEdmSendings = api.loadChildEdmSendings(edmSending, "edm-state-only");

                        for (EdmSending childEdmSending : childEdmSendings) {
                            childEdmSending.setEdmState(EdmState.INBOUND_WAITING);
                        }

                    } else {
                        api.sendResponseSignature(edmSending);
                    }
                    // The state changes only after the provider call returns, so a failed sending
                    // keeps its signed or refused state and matches the query again on the next
                    // run.
                    edmSending.setEdmState(EdmState.INBOUND_WAITING);

                } catch (Exception e) {
                    LOG.error(ExceptionUtils.getStackTrace(e));
                }
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    // Selects document and package sendings whose inbound document was signed or refused on this
    // side and still needs a response signature sent.
    protected List<EdmSending> loadEdmSendingsWithInboundSignatures() {
        Transaction tx = persistence.getTransaction();
        try {
            List<EdmSending> result = em().createQuery(
                    "select s from ts$EdmSending s "
                            + "   where s.edmState in :edmStates "
                            + "   and s.edmSendingType in :sendingTypes", EdmSending.class)
                    .setViewName("sending")
                    .setParameter("edmStates", Arrays.asList(
                            EdmState.INBOUND_SIGNED.getId(),
                            EdmState.INBOUND_REFUSED.getId()))
                    .setParameter("sendingTypes", Arrays.asList(
                            EdmSendingType.DOCUMENT.getId(),
                            EdmSendingType.PACKAGE.getId()))
                    .getResultList();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    // Every operator row is returned, with no filter; callers loop over all of them.
    protected List<OperatorEdm> loadEdmOperators() {
        Transaction tx = persistence.getTransaction();
        try {
            List<OperatorEdm> result = em().createQuery(
                    "select o from ts$OperatorEdm o", OperatorEdm.class)
                    .getResultList();

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public SubscriberEdm loadEdmSubscriber(Card card) {
        // Only documents can have a subscriber. A subscriber is searched among the addressees and
        // the contractor, and the first match wins when several contractors have one.
        if (!(card instanceof Doc)) {
            return null;
        }

        Transaction tx = persistence.getTransaction();
        try {
            // The card is reloaded so the addressees and contractor reflect the stored state, not
            // a possibly stale caller copy. For example, addressees A and B plus contractor C give
            // the id list [A, B, C].
            Doc reloadedDoc = (Doc) em().reload(card);
            List<UUID> potentialSubscriberContractorIds = Lists.newArrayList();

            potentialSubscriberContractorIds.addAll(
                    em().createQuery(
                            "select a.addressee.id from df$DocOfficeDataAddressee a"
                                    + " where a.docOfficeData.doc.id = :docId")
                            .setParameter("docId", reloadedDoc.getId())
                            .getResultList());

            if (reloadedDoc.getContractor() != null) {
                potentialSubscriberContractorIds.add(reloadedDoc.getContractor().getId());
            }

            // Returning before the IN query keeps an empty id list from being bound as a
            // parameter.
            if (potentialSubscriberContractorIds.isEmpty()) {
                tx.commit();
                return null;
            }

            SubscriberEdm subscriberEdm = em().createQuery(
                    "select s from ts$SubscriberEdm s "
                            + "   where s.contractor.id in :ids", SubscriberEdm.class)
                    .setParameter("ids", potentialSubscriberContractorIds)
                    .setViewName("withOperatorEdm")
                    .getFirstResult();

            tx.commit();
            return subscriberEdm;
        } finally {
            tx.end();
        }
    }

    @Override
    public OperatorEdm loadOperatorEdmByBoxId(final String boxId) {
        // Returns the first operator with that box id, or null when none matches.
        return persistence.getTransaction().execute(new Transaction.Callable<OperatorEdm>() {
            @Override
            public OperatorEdm call(EntityManager em) {
                return em.createQuery(
                        "select s from ts$OperatorEdm s "
                                + "   where s.boxId = :boxId", OperatorEdm.class)
                        .setParameter("boxId", boxId)
                        .getFirstResult();
            }
        });
    }

    // Runs every sending of the given state in one transaction, with failures caught per sending.
    // An error in the first pass signals the card's workflow with "Error". Sendings already in the
    // retry state are not signalled again.
    protected void sendWaitingDocs(EdmState waitingState) {
        Transaction tx = persistence.createTransaction();
        try {

            // Only DOCUMENT and PACKAGE sendings are selected, so the else branch below handles
            // packages.
            List<EdmSending> waitingSendings = loadEdmSendingsToSend(waitingState,
                    Arrays.asList(EdmSendingType.DOCUMENT, EdmSendingType.PACKAGE));

            for (EdmSending edmSending : waitingSendings) {
                try {
                    if (EdmSendingType.DOCUMENT.equals(edmSending.getEdmSendingType())) {
                        doSendWaitingDoc(edmSending);
                    } else {
                        doSendWaitingPackageDoc(edmSending);
                    }

                } catch (Exception e) {
                    log.error("Waiting doc sending error for: " + edmSending.getCard(), e);
                    // The state is read after the failed attempt, so a sending that the provider
                    // moved to retry during the attempt is not signalled either.
                    if (EdmState.OUTBOUND_EDM_SENDING_RETRY != edmSending.getEdmState()) {
                        tryToSignalExecution(edmSending.getCard(), "Error");
                    }
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    // The enum values are converted to their stored ids because the query compares those columns.
    // It uses em() and so relies on the caller's transaction.
    protected List<EdmSending> loadEdmSendingsToSend(EdmState edmState, List<? extends EdmSendingType> edmSendingTypes) {
        List<Integer> edmSendingTypeIds = new ArrayList<>(edmSendingTypes.size());
        for (EdmSendingType edmSendingType : edmSendingTypes) {
            edmSendingTypeIds.add(edmSendingType.getId());
        }

        return em().createQuery(
                "select s from ts$EdmSending s "
                + "   where s.edmState = :edmState "
                + "   and s.edmSendingType in :sendingTypes ", EdmSending.class)
                .setViewName("sending")
                .setParameter("edmState", edmState.getId())
                .setParameter("sendingTypes", edmSendingTypeIds)
                .getResultList();
    }

    // The view name decides which attributes of the children are fetched; callers pass, for
    // example, "with-card-id" or "edm-state-only".
    protected List<EdmSending> loadChildEdmSendings(EdmSending parentEdmSending, String viewName) {
        Transaction tx = persistence.getTransaction();
        try {
            List<EdmSending> result = em().createQuery(
                    "select d from ts$EdmSending d "
                            + "   where d.parentEdmSending.id = :parentEdmSendingId ", EdmSending.class)
                    .setParameter("parentEdmSendingId", parentEdmSending.getId())
                    .setViewName(viewName)
                    .getResultList();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    // The operator is taken from the sending's subscriber, so a sending must carry a subscriber
    // that has an operator.
    protected void doSendWaitingDoc(EdmSending waitingSending) {
        SubscriberEdm subscriberEdm = waitingSending.getSubscriberEdm();
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(subscriberEdm.getOperatorEdm());

        legalDocProviderApi.sendWaitingDoc(waitingSending, subscriberEdm);
    }

    // Same operator resolution as for a single document; only the provider method called differs.
    protected void doSendWaitingPackageDoc(EdmSending waitingSending) {
        SubscriberEdm subscriberEdm = waitingSending.getSubscriberEdm();
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(subscriberEdm.getOperatorEdm());

        legalDocProviderApi.sendWaitingPackageDoc(waitingSending, subscriberEdm);
    }

    // Best effort. If the card has no active execution in its current state, or the signal fails,
    // the problem is only logged.
    protected void tryToSignalExecution(TsCard card, String state) {
        // The card's jBPM process is found by its stored id, then its active execution in the
        // card's current (trimmed) state, and that execution is signalled with the given
        // transition name.
        try {
            ExecutionService executionService = wfEngine.getProcessEngine().getExecutionService();
            Execution rootExecution = executionService.findExecutionById(card.getJbpmProcessId());
            Execution stateExecution = rootExecution.findActiveExecutionIn(WfUtils.trimState(card));
            wfEngine.signalExecution(stateExecution.getId(), state, card);
        } catch (Exception e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    // Replaces the card's sending. The old row is removed physically, with soft deletion off only
    // for the remove, so it is not kept as a soft-deleted duplicate. Nothing happens if the card
    // no longer exists.
    @Override
    public void updateEdmSending(EdmSending newSending) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = em();

            // The card is reloaded to read the sending it currently points at. If the card is
            // gone, the method returns without committing and tx.end discards nothing.
            TsCard reloaded = em.reload(newSending.getCard());
            if (reloaded == null) {
                return;
            }

            EdmSending oldSending = reloaded.getEdmSending();
            if (oldSending != null) {
                em.setSoftDeletion(false);
                try {
                    em.remove(oldSending);
                } finally {
                    // Soft deletion is restored in a finally block, so a failing remove cannot
                    // leave the shared entity manager with soft deletion off for later operations.
                    em.setSoftDeletion(true);
                }
            }

            // The new sending is persisted only after the old row has been removed.
            em.persist(newSending);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void fillEdmReceivingMethod(Card card) {
        // Only office data whose receiving method is still null is filled; an existing receiving
        // method is never overwritten. The first matching row gets the operator receiving method.
        Transaction tx = persistence.createTransaction();
        try {
            DocOfficeData docOfficeData = em().createQuery(
                    "select d from df$DocOfficeData d "
                            + "   where d.doc.id = :card "
                            + "   and d.receivingMethod is null", DocOfficeData.class)
                    .setParameter("card", card)
                    .getFirstResult();
            if (docOfficeData != null) {
                docOfficeData.setReceivingMethod(loadOperatorEdmReceivingMethod());
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    // For a package, child signature details and child sendings are removed first. Then the
    // package's own sending is deleted by card id in both cases.
    @Override
    public void clearEdmSendingInfos(Card card) {
        Transaction tx = persistence.getTransaction();
        try {
            if (card instanceof PackageDoc) {
                em().createQuery(
                        "delete from ts$EdmSignatureDetails a "
                                + "where a.card.id in (select d.id from df$Doc d where d.packageDoc.id = :cardId)")
                        .setParameter("cardId", card.getId())
                        .executeUpdate();

                // Child sendings are found through the package's own sending row, so they must be
                // deleted before that row is removed by the final statement.
                em().createQuery(
                        "delete from ts$EdmSending a "
                                + "where a.parentEdmSending.id in "
                                + "(select s.id from ts$EdmSending s where s.card.id = :cardId)")
                        .setParameter("cardId", card.getId())
                        .executeUpdate();
            } else {
                em().createQuery(
                        "delete from ts$EdmSignatureDetails a where a.card.id = :cardId")
                        .setParameter("cardId", card.getId())
                        .executeUpdate();
            }
            em().createQuery(
                    "delete from ts$EdmSending a where a.card.id = :cardId")
                    .setParameter("cardId", card.getId())
                    .executeUpdate();

            tx.commit();
        } finally {
            tx.end();
        }
    }
    
    // A missing, non-numeric, zero or negative property falls back to 30 days.
    protected int getEdmDocumentEventsLifetimeInDays() {
        // For example, the property "7" gives 7 days, while "abc", an absent property, or "0" each
        // give 30.
        int edmDocumentEventsLifetimeInDays = NumberUtils.toInt(
                AppContext.getProperty("thesis.diadoc.edmDocumentEventsLifetimeInDays"),
                    EDM_DOCUMENT_EVENTS_DEFAULT_LIFETIME_IN_DAYS);
        if (edmDocumentEventsLifetimeInDays < 1) {
            edmDocumentEventsLifetimeInDays = EDM_DOCUMENT_EVENTS_DEFAULT_LIFETIME_IN_DAYS;
        }
        return edmDocumentEventsLifetimeInDays;
    }

    @Override
    public void cleanEdmDocumentEvents() {
        // Scheduled cleanup: deletes document events older than the configured lifetime.
        removeOldEdmDocumentEvents(getEdmDocumentEventsLifetimeInDays());
    }
    
    protected int removeOldEdmDocumentEvents(int olderThanDays) {
        // For example, a lifetime of 30 days deletes events created more than 30 days before the
        // current timestamp.
        Date beforeDate = DateUtils.addDays(timeSource.currentTimestamp(), -olderThanDays);
        return removeOldEdmDocumentEvents(beforeDate);
    }
    
    // The @dateBefore macro compares each event's createTs with beforeDate. The return value is
    // the number of rows deleted.
    protected int removeOldEdmDocumentEvents(Date beforeDate) {
        Transaction tx = persistence.getTransaction();
        try {
            int count = em().createQuery("delete from ts$EdmDocumentEvent a"
                    + " where @dateBefore(a.createTs, :beforeDate)")
                    .setParameter("beforeDate", beforeDate)
                    .executeUpdate();
            
            tx.commit();
            return count;
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean checkOutgoingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm, User signer,
                                                                   EdmDocumentFormat edmDocumentFormat) {
        // The boolean passed to the provider marks the direction: false here for outgoing
        // documents, true in the incoming variants below.
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.userCanSignFormalizedDocuments(signer, false, edmDocumentFormat);
    }

    @Override
    public boolean checkOutgoingFormalizedDocumentsSignerPermission(OperatorEdm operatorEdm, User signer,
                                                                   Collection<EdmDocumentFormat> edmDocumentFormats) {
        // Collection overload of the outgoing check; the provider decides the answer for all the
        // formats together.
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.userCanSignFormalizedDocuments(signer, false, edmDocumentFormats);
    }

    @Override
    public boolean checkIncomingFormalizedDocumentSignerPermission(OperatorEdm operatorEdm, User signer,
                                                                   EdmDocumentFormat edmDocumentFormat) {
        // Incoming direction for a single format.
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.userCanSignFormalizedDocuments(signer, true, edmDocumentFormat);
    }

    @Override
    public boolean checkIncomingFormalizedDocumentsSignerPermission(OperatorEdm operatorEdm, User signer,
                                                                    Collection<EdmDocumentFormat> edmDocumentFormats) {
        // Incoming direction for several formats at once.
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.userCanSignFormalizedDocuments(signer, true, edmDocumentFormats);
    }

    // The card is saved first, so the attachment created below refers to a persistent card. Any
    // operator may render the print form; without one the method throws.
    @Override
    public void createPrintFormForFormalizedDocument(Card card, FileDescriptor fileDescriptor)
            throws FileStorageException, InterruptedException, ExecutionException, TimeoutException, IOException {
        Transaction tx = persistence.getTransaction();
        try {
            if (PersistenceHelper.isNew(card)) {
                em().persist(card);
            } else {
                em().merge(card);
            }

            // An operator is needed only to reach a provider that can render the file; the stored
            // document content is sent with the type derived from the card's kind.
            OperatorEdm operatorEdm = getOperatorEdmForFormalizedDocumentPrintFormGeneration();
            if (operatorEdm == null) {
                throw new LegalDocException("No available edm operators found");
            }

            LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
            byte[] printFormBytes = legalDocProviderApi.createPrintFormByDocumentFileContent(fileStorageAPI.loadFile(fileDescriptor),
                    getPrintFormDocumentTypeForCard(card));
            // If the provider returns no bytes, no file or attachment is created, but the card
            // save above still commits.
            if (printFormBytes != null) {
                FileDescriptor formFd = metadata.create(FileDescriptor.class);
                // The print form keeps the source base name with a .pdf extension. For example,
                // "act.xml" becomes "act.pdf".
                formFd.setName(StringUtils.substringBeforeLast(fileDescriptor.getName(), ".") + ".pdf");
                formFd.setCreateDate(timeSource.currentTimestamp());
                formFd.setExtension("pdf");
                formFd.setSize((long) printFormBytes.length);
                em().persist(formFd);
                fileStorageAPI.saveFile(formFd, printFormBytes);

                CardAttachment attachment = metadata.create(CardAttachment.class);
                attachment.setCard(card);
                attachment.setFile(formFd);
                // The attachment name drops the extension again; for example, "act.pdf" gives
                // "act".
                attachment.setName(StringUtils.substringBeforeLast(formFd.getName(), "."));
                attachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode("AttachmentType.FDPrintForm"));

                em().persist(attachment);
            }

            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public DocumentTypeProtos.DocumentType getPrintFormDocumentTypeForCard(Card card) {
        // Only account documents of a known kind map to a formalized type. Every other card, and a
        // null kind, renders as Nonformalized.
        DocKind accountDocKind = (card instanceof AccountDoc) ? ((AccountDoc) card).getDocKind() : null;
        if (accountDocKind != null) {
            UUID id = accountDocKind.getId();

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.XmlAcceptanceCertificate;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.UniversalCorrectionDocument;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.UniversalTransferDocumentRevision;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.UniversalCorrectionDocumentRevision;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.InvoiceCorrectionRevision;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.InvoiceCorrection;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.InvoiceRevision;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.Invoice;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.UniversalTransferDocument;
            }

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID)) {
                return DocumentTypeProtos.DocumentType.XmlTorg12;
            }
        }

        return DocumentTypeProtos.DocumentType.Nonformalized;
    }

    // Takes the first operator found with the local view; no ordering is applied, so which one is
    // returned is not fixed.
    protected OperatorEdm getOperatorEdmForFormalizedDocumentPrintFormGeneration() {
        return persistence.getTransaction().execute(
                (Transaction.Callable<OperatorEdm>) em -> em.createQuery(
                        "select o from ts$OperatorEdm o", OperatorEdm.class)
                        .setViewName(View.LOCAL)
                        .getFirstResult());
    }

    // Returns the entity manager of the current transaction, so each helper that calls it must run
    // inside one.
    protected EntityManager em() {
        return persistence.getEntityManager();
    }

    @Override
    public void prepareFormalizedDocumentToSign(SubscriberEdm subscriberEdm, final Card card, final User signer) {
        // All three arguments are checked before the provider is resolved from the subscriber's
        // operator.
        Preconditions.checkNotNullArgument(card);
        Preconditions.checkNotNullArgument(subscriberEdm);
        Preconditions.checkNotNullArgument(signer);

        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(subscriberEdm.getOperatorEdm());
        legalDocProviderApi.prepareFormalizedDocumentToSign(card, signer, subscriberEdm);
    }

    @Override
    public void preparePackageDocWithFormalizedDocumentsToSign(PackageDoc packageDoc, User signer,
                                                               SubscriberEdm subscriberEdm) {
        // Same checks and provider resolution as for a single document; the provider prepares the
        // whole package.
        Preconditions.checkNotNullArgument(packageDoc);
        Preconditions.checkNotNullArgument(subscriberEdm);
        Preconditions.checkNotNullArgument(signer);

        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(subscriberEdm.getOperatorEdm());
        legalDocProviderApi.preparePackageDocWithFormalizedDocumentsToSign(packageDoc, signer, subscriberEdm);
    }
    
    // Returns null when the card is gone, has no sending, or its box matches no operator.
    // Otherwise the signature details are recorded with the generated attachment and the signer.
    @Override
    public CardAttachment generateBuyerTitle(final TsCard card, final AcceptanceData acceptanceData, final TsUser signerUser) {

        Preconditions.checkNotNullArgument(card);
        Preconditions.checkNotNullArgument(acceptanceData);
        Preconditions.checkNotNullArgument(signerUser);
        return GetTx.call(new Transaction.Callable<CardAttachment>() {
            @Override
            public CardAttachment call(EntityManager em) {
                TsCard reloadedCard = em.reload(card);
                EdmSending edmSending;
                if (reloadedCard != null && (edmSending = reloadedCard.getEdmSending()) != null) {
                    OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
                    if (operatorEdm != null) {
                        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
                        // The provider receives the caller's card, not the reloaded one. The
                        // details are then written with null patched content id and signature,
                        // which clears any values from an earlier preparation.
                        CardAttachment attachment = legalDocProviderApi.generateBuyerTitle(card, acceptanceData, signerUser);
                        createOrUpdateEdmSignatureDetails(card, attachment, signerUser, null, null);
                        return attachment;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public CardAttachment generateAndUpdateBuyerTitle(final TsCard card, final AcceptanceData acceptanceData, final TsUser signerUser) {
        Preconditions.checkNotNullArgument(card);
        Preconditions.checkNotNullArgument(acceptanceData);
        Preconditions.checkNotNullArgument(signerUser);
        // Same reload, sending and operator checks as generateBuyerTitle; only the provider method
        // differs.
        return GetTx.call(new Transaction.Callable<CardAttachment>() {
            @Override
            public CardAttachment call(EntityManager em) {
                TsCard reloadedCard = em.reload(card);
                EdmSending edmSending;
                if (reloadedCard != null && (edmSending = reloadedCard.getEdmSending()) != null) {
                    OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
                    if (operatorEdm != null) {
                        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
                        CardAttachment attachment = legalDocProviderApi.generateAndUpdateBuyerTitle(card, acceptanceData, signerUser);
                        createOrUpdateEdmSignatureDetails(card, attachment, signerUser, null, null);
                        return attachment;
                    }
                }
                return null;
            }
        });
    }

    @Override
    public FileDescriptor generateSignatureRejectionFile(final TsCard card, final String comment, final TsUser signerUser) {
        Preconditions.checkNotNullArgument(card);
        Preconditions.checkNotNullArgument(signerUser);
        return GetTx.call(new Transaction.Callable<FileDescriptor>() {
            @Override
            public FileDescriptor call(EntityManager em) {
                // Unlike the buyer-title methods, no signature details are written, and the
                // provider receives the reloaded card.
                TsCard reloadedCard = em.reload(card);
                EdmSending edmSending;
                if (reloadedCard != null && (edmSending = reloadedCard.getEdmSending()) != null) {
                    OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
                    if (operatorEdm != null) {
                        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
                        return legalDocProviderApi.generateSignatureRejectionFile(reloadedCard, comment, signerUser);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public EdmSignatureDetails loadEdmSignatureDetails(final Card card) {
        // A null card returns null without opening a transaction.
        if (card == null) {
            return null;
        }
        return GetTx.call(new Transaction.Callable<EdmSignatureDetails>() {
            @Override
            public EdmSignatureDetails call(EntityManager em) {
                return em.createQuery(
                        "select esd from ts$EdmSignatureDetails esd where esd.card.id = :cardId",
                        EdmSignatureDetails.class)
                        .setViewName("edit")
                        .setParameter("cardId", card.getId())
                        .getFirstResult();
            }
        });
    }

    @Override
    public List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards) {
        // Uses the "edit" view by default.
        return loadEdmSignatureDetailsList(cards, "edit");
    }

    @Override
    public List<EdmSignatureDetails> loadEdmSignatureDetailsList(List<? extends Card> cards, final String viewName) {
        // Skips the query for an empty list, since an empty IN parameter cannot be bound.
        if (cards.size() == 0) {
            return Collections.emptyList();
        }
        final List<UUID> cardIds = new ArrayList<>(cards.size());
        for (Card card : cards) {
            cardIds.add(card.getId());
        }
        return GetTx.call(new Transaction.Callable<List<EdmSignatureDetails>>() {
            @Override
            public List<EdmSignatureDetails> call(EntityManager em) {
                return em.createQuery(
                        "select esd from ts$EdmSignatureDetails esd where esd.card.id in :cardIds",
                        EdmSignatureDetails.class)
                        .setViewName(viewName)
                        .setParameter("cardIds", cardIds)
                        .getResultList();
            }
        });
    }

    @Override
    public void createOrUpdateEdmSignatureDetails(TsCard card, CardAttachment attachment, User signer, String patchedContentId, String signature) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // This loads in its own call, so an existing row is found by card id. Only a missing
            // row is created and persisted here.
            EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(card);
            if (edmSignatureDetails == null) {
                edmSignatureDetails = metadata.create(EdmSignatureDetails.class);
                edmSignatureDetails.setCard(card);
                em.persist(edmSignatureDetails);
            }
            // All four fields are overwritten on every call, so a null argument clears the
            // previous value.
            edmSignatureDetails.setAttachment(attachment);
            edmSignatureDetails.setSigner(signer);
            edmSignatureDetails.setSignature(signature);
            edmSignatureDetails.setPatchedContentId(patchedContentId);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public boolean isResponseSignatureRequiredAvailable(Card card) {
        // Answered by the document builder that the sending manager picks for this card.
        return diadocSendingManager.getDiadocDocBuilder(card).isResponseSignatureRequiredAvailable();
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue(Card card) {
        return diadocSendingManager.getDiadocDocBuilder(card).getDefaultResponseSignatureRequiredValue();
    }

    @Override
    public boolean getDefaultResponseSignatureRequiredValue(List<? extends Card> cards) {
        // Returns true as soon as any card's builder defaults to true; an empty list gives false.
        for (Card card : cards) {
            if (diadocSendingManager.getDiadocDocBuilder(card).getDefaultResponseSignatureRequiredValue()) {
                return true;
            }
        }
        return false;
    }

    // Any parsing or storage error counts as a successful check and is logged.
    @Override
    public boolean checkFormalizedDocumentContractor(AccountDoc accountDoc, FileDescriptor fileDescriptor) {
        // Always checks in INN/KPP-only mode.
        Contractor contractor = accountDoc.getContractor();
        try {
            return checkFormalizedDocumentContractor(contractor, accountDoc.getDocKind(), fileDescriptor, true);
        } catch (Exception e) {
            log.error("Error while contractor check for card " + accountDoc.getId(), e);
            return true;
        }
    }

    @Override
    public boolean checkFormalizedDocumentContractor(Contractor contractor, DocKind docKind,
                                                     FileDescriptor fileDescriptor, boolean onlyInnKpp)
            throws ParseException, UnsupportedEncodingException, FileStorageException {
        // A document without a contractor always passes.
        if (contractor == null) {
            return true;
        }

        FormalizedXmlDataParser formalizedXmlDataParser;
        // The document kind must be non-null, because its id chooses the parser.
        UUID id = docKind.getId();
        try {
            byte[] bytes = fileStorageAPI.loadFile(fileDescriptor);
            // The formalized XML files are decoded as windows-1251. The document kind chooses the
            // parser, and unknown kinds use the generic extractor.
            String xml = new String(bytes, "windows-1251");

            if (id.equals(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_actXmlParser", xml);
            } else if (id.equals(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_torg12XmlParser", xml);
            } else if (id.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID)
                    || id.equals(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_invoiceXmlParser", xml);
            } else if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID)
                    || id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_invoiceRevisionXmlParser", xml);
            } else if (id.equals(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID)
                    || id.equals(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_invoiceCorrectionXmlParser", xml);
            } else if (id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID)
                    || id.equals(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID)) {
                formalizedXmlDataParser = AppBeans.getPrototype("thesis_invoiceCorrectionRevisionXmlParser", xml);
            } else {
                formalizedXmlDataParser = AppBeans.getPrototype("ts_LegalDocFDXmlDataExtractor", xml);
            }

            boolean isValidInn;
            boolean isValidKpp;

            // The contractor is reloaded with the local view as a Company when it is one, so the
            // company's KPP is available; a contractor that no longer exists fails the check.
            Contractor reloadedContractor = contractor instanceof Company
                    ? NewTx.find(Company.class, contractor.getId(), View.LOCAL)
                    : NewTx.find(Contractor.class, contractor.getId(), View.LOCAL);
            if (reloadedContractor == null) {
                return false;
            }
            // parse must run before the buyer getters are read.
            formalizedXmlDataParser.parse();
            String buyerInn = formalizedXmlDataParser.getBuyerInn();
            String buyerKpp = formalizedXmlDataParser.getBuyerKpp();

            // In this mode the INN must match, and the KPP is checked only for a company when the
            // file has one. Otherwise the buyer found by INN/KPP lookup must be this same
            // contractor.
            if (onlyInnKpp) {
                // For example, a company with a KPP stored and a file without a buyer KPP passes
                // on the INN match alone.
                isValidInn = buyerInn.equals(reloadedContractor.getInn());
                isValidKpp = true;
                if (reloadedContractor instanceof Company && StringUtils.isNotBlank(buyerKpp)) {
                    isValidKpp = buyerKpp.equals(((Company) reloadedContractor).getKpp());
                }
                return isValidInn && isValidKpp;
            } else {
                // The lookup by INN/KPP runs in its own new transaction.
                Transaction tx = persistence.createTransaction();
                Contractor parsedContractor = null;
                try {
                    parsedContractor = importHelper.loadSubscriberEdmContractorByInnKpp(buyerInn, buyerKpp, false);
                    tx.commit();
                } finally {
                    tx.end();
                }
                // The parsed buyer must resolve to the very contractor passed in, compared by id.
                return parsedContractor != null && contractor.getId().equals(parsedContractor.getId());
            }
        } catch (Exception e) {
            // The exception is logged and rethrown; the AccountDoc overload above catches it and
            // returns true.
            log.error("Error while contractor check for fileDescriptor " + fileDescriptor.getId(), e);
            throw e;
        }
    }

    @Override
    public List<SubscriberEdm> checkEdmSubscribers(OperatorEdm operatorEdm) {
        // Delegates the subscriber check to the operator's provider and returns its list
        // unchanged.
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.checkCounteragents();
    }

    @Override
    public boolean isCreateDocumentZipAvailable(Card card) {
        // A zip needs a box id, a message id and an entity id on the sending. For example, a
        // sending still in OUTBOUND_WAITING_TO_SEND returns false even if all three are filled.
        EdmSending edmSending = loadEdmSending(card);
        return edmSending != null
                && StringUtils.isNotBlank(edmSending.getBoxId())
                && StringUtils.isNotBlank(edmSending.getEdmMessageId())
                && StringUtils.isNotBlank(edmSending.getEdmEntityId())
                && !getCreateDocumentZipDisabledStates().contains(edmSending.getEdmState());
    }

    @Override
    public byte[] createDocumentZip(Card card) {
        // Without a sending there is nothing to package, so null is returned after a warning.
        EdmSending edmSending = loadEdmSending(card);
        if (edmSending == null) {
            log.warn("Try to load document zip for card without edm sending - return null");
            return null;
        }
        OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.createDocumentZip(card, edmSending);
    }

    // Answers with a single-row probe (setMaxResults(1)), so the cost does not grow with the
    // number of outgoing formalized attachments on the card.
    @Override
    public boolean cardHasFormalizedDocuments(final Card card) {
        return persistence.getTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                Query query = em.createQuery(
                        "select a from wf$CardAttachment a where a.card.id = :cardId and a.attachType.code = :code")
                        .setParameter("cardId", card.getId())
                        .setParameter("code", "AttachmentType.outgoingFD")
                        .setMaxResults(1);

                return !query.getResultList().isEmpty();
            }
        });
    }

    @Override
    public boolean isDocumentAlreadySigned(Card card) {
        // A card without a sending counts as not signed, and the provider is not called.
        EdmSending edmSending = loadEdmSending(card);
        if (edmSending == null) {
            return false;
        }
        OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
        LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
        return legalDocProviderApi.isDocumentAlreadySigned(edmSending);
    }

    @Override
    public ConnectionToLdiServiceResult tryConnectionToLdiService(OperatorEdm operatorEdm) {
        // Uses the provider object itself rather than an API instance from getLegalDocProviderApi.
        LegalDocApiRepository.LegalDocApiProvider legalDocAPIProvider = legalDocProvidersRepository.getLegalDocAPIProvider(operatorEdm);
        return legalDocAPIProvider.tryConnectionToLdiService(operatorEdm);
    }

    @Override
    public String validateNonformalizedCardToSending(Card card) {
        // Returns whatever message the card's document builder produces for this card.
        return diadocSendingManager.getDiadocDocBuilder(card).validateCardToSending(card);
    }

    @Nullable
    @Override
    public EdmSending loadEdmSending(Card card) {
        // Uses the "browse" view by default.
        return loadEdmSending(card, "browse");
    }

    @Nullable
    public EdmSending loadEdmSending(final Card card, final String viewName) {
        return persistence.getTransaction().execute(new Transaction.Callable<EdmSending>() {
            @Override
            public EdmSending call(EntityManager em) {
                // The view is resolved by name on each call; the first sending for the card is
                // returned, or null.
                View view = viewRepository.getView(EdmSending.class, viewName);
                EdmSending result = em.createQuery(
                        "select s from ts$EdmSending s where s.card.id = :cardId", EdmSending.class)
                        .setParameter("cardId", card.getId())
                        .setView(view)
                        .getFirstResult();
                return result;
            }
        });
    }

    // Sendings in these states have nothing yet to download as a zip.
    protected List<EdmState> getCreateDocumentZipDisabledStates() {
        // A new list is built on each call.
        return Lists.newArrayList(
                EdmState.INBOUND_FRESH,
                EdmState.OUTBOUND_FRESH,
                EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION,
                EdmState.OUTBOUND_WAITING_TO_SEND,
                EdmState.OUTBOUND_EDM_SENDING_RETRY,
                EdmState.OUTBOUND_SENDING_STATE_CHECK);
    }

    @Nullable
    @Override
    public AcceptanceData loadCardAcceptanceData(final Card card) {
        return GetTx.call(new Transaction.Callable<AcceptanceData>() {
            @Override
            public AcceptanceData call(EntityManager em) {
                // Returns the first acceptance data row for the card with the "edit" view, or
                // null.
                AcceptanceData result = em().createQuery(
                        "select d from ts$AcceptanceData d "
                                + "   where d.card.id = :cardId", AcceptanceData.class)
                        .setParameter("cardId", card.getId())
                        .setViewName("edit")
                        .getFirstResult();
                return result;
            }
        });
    }

    // Returns the chain head for the type, meaning the attachment with versionOf null. If several
    // heads share the type, the first one in card order wins. A null card or an empty attachment
    // list gives null.
    protected CardAttachment getLastAttachmentVersionWithType(Card card, String typeCode) {
        if (card == null || CollectionUtils.isEmpty(card.getAttachments())) {
            return null;
        }

        for (CardAttachment attachment : card.getAttachments()) {
            if ((attachment.getVersionOf() == null)
                    && (typeCode.equals(attachment.getAttachType().getCode()))) {
                return attachment;
            }
        }
        return null;
    }

    // Creates a new chain head, whose versionOf stays unset, with its type looked up by code. With
    // autoPersist false the caller has to persist it.
    protected CardAttachment createGeneratedAttachment(Card card, FileDescriptor fileDescriptor,
                                                       String name, String code, boolean signable,
                                                       boolean autoPersist) {
        ThesisCardAttachment attachment = metadata.create(ThesisCardAttachment.class);
        attachment.setCard(card);
        attachment.setFile(fileDescriptor);
        attachment.setName(name);
        attachment.setAttachType(attachmentWorker.loadAttachmentTypeByCode(code));
        attachment.setSign(signable);
        if (autoPersist) {
            em().persist(attachment);
        }
        return attachment;
    }

    protected CardAttachment addNewGeneratedAttachmentVersion(Card card, CardAttachment lastAttachmentVersion,
                                                              FileDescriptor fileDescriptor, String name,
                                                              boolean defaultAttachType, boolean sign,
                                                              @Nullable AttachmentType attachmentType,
                                                              boolean autoPersist) {
        // The new attachment becomes the chain head. For example, with head H and an older V1
        // whose versionOf is H, adding N leaves both V1 and H pointing at N, so every older
        // version references the head directly.
        ThesisCardAttachment newAttachment = metadata.create(ThesisCardAttachment.class);
        newAttachment.setCard(card);
        newAttachment.setFile(fileDescriptor);
        newAttachment.setName(name);

        //set default attachType or passed attachType or last version attachType as attachType for the new attachment
        newAttachment.setAttachType(defaultAttachType
                ? AppBeans.get(AttachmentWorker.class).getDefaultAttachmentType()
                : (attachmentType != null ? attachmentType : lastAttachmentVersion.getAttachType()));
        // The version number is one more than the version being superseded. For example, if the
        // last version has versionNum 2, the new attachment gets 3.
        newAttachment.setVersionNum(lastAttachmentVersion.getVersionNum() + 1);
        newAttachment.setSign(sign);
        if (autoPersist) {
            em().persist(newAttachment);
        }

        //update versionOf reference for previous attachment that references to the last attach version
        for (CardAttachment attachment : card.getAttachments()) {
            if ((attachment.getVersionOf() != null) && (attachment.getVersionOf().equals(lastAttachmentVersion))) {
                attachment.setVersionOf(newAttachment);
                ((ThesisCardAttachment) attachment).setSign(false);
                if (autoPersist) {
                    em().persist(attachment);
                }
            }
        }

        // The previous head becomes a version of the new attachment. From now on it is skipped by
        // getLastAttachmentVersionWithType, which only returns attachments whose versionOf is
        // null.
        lastAttachmentVersion.setVersionOf(newAttachment);
        ((ThesisCardAttachment) lastAttachmentVersion).setSign(false);
        if (autoPersist) {
            em().persist(lastAttachmentVersion);
        }
        return newAttachment;
    }

    // The first attachment of a type is created as a new chain. Later calls add a version on top
    // of the existing head and keep that head's attachment type.
    @Override
    public CardAttachment createOrUpdateGeneratedAttachment(Card card, FileDescriptor fileDescriptor,
                                                            String code, String name, boolean signable,
                                                            boolean autoPersist) {
        CardAttachment lastVersionCardAttachment = getLastAttachmentVersionWithType(card, code);
        if (lastVersionCardAttachment == null) {
            return createGeneratedAttachment(card, fileDescriptor, name, code, signable, autoPersist);
        } else {
            // Passes defaultAttachType false and no explicit type, so the new version inherits the
            // current head's attachment type, and signable becomes its sign flag.
            return addNewGeneratedAttachmentVersion(card, lastVersionCardAttachment, fileDescriptor, name,
                    false, signable, null, autoPersist);
        }
    }

    @Override
    public CardAttachment createOrUpdateSignatureRejectionAttachment(Card doc, FileDescriptor fileDescriptor, boolean autoPersist) {
        // The name comes from the message bundle; the attachment is signable and chained under the
        // signatureRejection type.
        String name = messages.getMessage(TsDiadocApi.class, "signatureRejectionAttachmentName");
        return createOrUpdateGeneratedAttachment(doc, fileDescriptor, "AttachmentType.signatureRejection", name, true, autoPersist);
    }

    // The format comes from the doc kind alone. Corrections map to UCD, transfer/invoice kinds map
    // to UTD, and everything else is non-formalized. Throws if a doc has no kind.
    @Override
    public EdmDocumentFormat getEdmDocumentFormat(Card doc) {
        EdmDocumentFormat edmDocumentFormat = EdmDocumentFormat.NON_FORMALIZED;
        if (doc instanceof Doc) {
            // For example, an invoice kind gives UTD_820_ORDER and an invoice correction gives
            // UCD_189_ORDER. A card that is not a Doc stays NON_FORMALIZED without reading any
            // kind.
            UUID docKindId = ((Doc) doc).getDocKind().getId();
            if (LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKindId)
            || LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKindId)
            || LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId)) {
                edmDocumentFormat = EdmDocumentFormat.UCD_189_ORDER;
            } else if (LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID.equals(docKindId)
                    || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID.equals(docKindId)) {
                edmDocumentFormat = EdmDocumentFormat.UTD_820_ORDER;
            }
        }
        return edmDocumentFormat;
    }

    @Override
    public Map<UUID, UUID> getIncomingEdmAttachmentFromEdmSending(Card card) {
        // For a package, the map goes from each child card id to its exchange attachment id, and
        // children without an attachment are skipped. A single document gives one entry or an
        // empty map.
        Map<UUID, UUID> incomingEdmAttachmentIdMap;
        if (card instanceof PackageDoc) {
            EdmSending packageDocEdmSending = loadEdmSending(card, "_minimal");
            if (packageDocEdmSending != null) {
                List<EdmSending> childEdmSendings = loadChildEdmSendings(packageDocEdmSending, "with-card-and-attach-ids");
                incomingEdmAttachmentIdMap = new HashMap<UUID, UUID>(childEdmSendings.size());
                for (EdmSending docEdmSending : childEdmSendings) {
                    if (docEdmSending.getEdmAttachment() != null) {
                        UUID edmAttachmentId = docEdmSending.getEdmAttachment().getId();
                        incomingEdmAttachmentIdMap.put(docEdmSending.getCard().getId(), edmAttachmentId);
                    }
                }
            } else {
                incomingEdmAttachmentIdMap = Collections.emptyMap();
            }
        } else {
            EdmSending docEdmSending = loadEdmSending(card, "with-attach-id");
            incomingEdmAttachmentIdMap = new HashMap<UUID, UUID>(1);
            if (docEdmSending != null && docEdmSending.getEdmAttachment() != null) {
                UUID edmAttachmentId = docEdmSending.getEdmAttachment().getId();
                incomingEdmAttachmentIdMap.put(card.getId(), edmAttachmentId);
            }
        }

        return incomingEdmAttachmentIdMap;
    }

    @Override
    public Map<UUID, EdmDocumentFormat> getEdmDocumentFormatFromEdmSending(Card card) {
        Map<UUID, EdmDocumentFormat> edmDocumentFormats;
        if (card instanceof PackageDoc) {
            EdmSending packageDocEdmSending = loadEdmSending(card, "_minimal");
            if (packageDocEdmSending != null) {
                // For a package, every child appears, even when its format is null; a package
                // without a sending gives an empty map.
                List<EdmSending> childEdmSendings = loadChildEdmSendings(packageDocEdmSending, "with-card-id");
                Map<UUID, EdmDocumentFormat> formats = new HashMap<UUID, EdmDocumentFormat>(childEdmSendings.size());
                for (EdmSending docEdmSending : childEdmSendings) {
                    formats.put(docEdmSending.getCard().getId(), docEdmSending.getEdmDocumentFormat());
                }
                edmDocumentFormats = formats;
            } else {
                edmDocumentFormats = Collections.emptyMap();
            }
        } else {
            EdmSending docEdmSending = loadEdmSending(card, "_local");
            EdmDocumentFormat format = docEdmSending != null ? docEdmSending.getEdmDocumentFormat() : null;
            edmDocumentFormats = new HashMap<UUID, EdmDocumentFormat>(1);
            // A single document without a sending or format is reported as non-formalized, so its
            // map always has exactly one entry.
            edmDocumentFormats.put(card.getId(), format != null ? format : EdmDocumentFormat.NON_FORMALIZED);
        }

        return edmDocumentFormats;
    }

    // The provider is called only for a prepared draft that already has a box and message id on
    // the operator side.
    @Override
    public void deleteDraftUnsafe(Card card) {
        // The "_local" view supplies the state and the ids that the checks below read.
        EdmSending edmSending = loadEdmSending(card, "_local");
        if (edmSending != null
                && EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState())
                && StringUtils.isNotBlank(edmSending.getBoxId())
                && StringUtils.isNotBlank(edmSending.getEdmMessageId())) {
            OperatorEdm operatorEdm = loadOperatorEdmByBoxId(edmSending.getBoxId());
            LegalDocApi legalDocProviderApi = legalDocProvidersRepository.getLegalDocProviderApi(operatorEdm);
            legalDocProviderApi.deleteDraftUnsafe(card);
        }
    }

    // A null sending is allowed and goes on to the signature-details checks. Only a sending in a
    // state other than formalized-preparation ends the check early.
    protected boolean isDocumentAlreadyPreparedForTheSigner(final Card card, final User signer, EdmSending edmSending) {
        if (edmSending != null && !EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState())) {
            return false;
        }
        EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(card);
        // The signer is compared with equals against the signer stored with the signature details.
        if (edmSignatureDetails == null || StringUtils.isBlank(edmSignatureDetails.getPatchedContentId())
                || !signer.equals(edmSignatureDetails.getSigner())) {
            return false;
        }
        CardAttachment attachment = getLastAttachmentVersionWithType(card, "AttachmentType.outgoingFD");
        // The signature details must point at the newest outgoingFD version. Adding a new version
        // later makes this false, so the document has to be prepared again.
        return attachment != null && attachment.equals(edmSignatureDetails.getAttachment());
    }

    @Override
    public boolean isDocumentAlreadyPreparedForTheSigner(Card card, User signer) {
        // Loads the sending with the local view and delegates to the three-argument check.
        EdmSending edmSending = loadEdmSending(card, "_local");
        return isDocumentAlreadyPreparedForTheSigner(card, signer, edmSending);
    }

    @Override
    public boolean isPackageDocAlreadyPreparedForTheSigner(Card card, User signer) {
        // A card that is not a package gives false after the sending lookup.
        EdmSending edmSending = loadEdmSending(card, "_local");
        if (!(card instanceof PackageDoc)) {
            return false;
        }
        PackageDoc packageDoc = (PackageDoc) card;
        // A package counts as prepared only when its own sending is still in
        // formalized-preparation and its lock value equals the package's lock value. Any change to
        // the package after preparation makes the lock values differ, and the signer has to
        // prepare again.
        if (edmSending == null
                || !EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(edmSending.getEdmState())
                || !edmSending.getLocked().equals(packageDoc.getLocked())) {
            return false;
        }

        // The view includes attachments and doc kind, which isFormalizedDocument and
        // getLastAttachmentVersionWithType read for each document.
        List<Doc> docs = packageDocService.getDocumentsByPackageDoc(card.getId(), "attachments-with-doc-kind");
        List<EdmSending> childEdmSendings = loadChildEdmSendings(edmSending, "with-card-id");

        Map<UUID, EdmSending> childEdmSendingMap = new HashMap<>(childEdmSendings.size());
        // Every child sending has to be in formalized-preparation, carry the package's lock value,
        // belong to a document still in the package, have a non-null responseSignatureRequired
        // equal to that document's flag, and be formalized. One failing child makes the whole
        // answer false.
        for (EdmSending childEdmSending : childEdmSendings) {
            if (!EdmState.OUTBOUND_FORMALIZED_SENDING_PREPARATION.equals(childEdmSending.getEdmState())
                    || !childEdmSending.getLocked().equals(packageDoc.getLocked())) {
                return false;
            }
            final UUID childCardId =  childEdmSending.getCard().getId();
            // Each child sending is matched to its package document by card id through a linear
            // search of docs.
            Doc childCard = Iterables.tryFind(docs, new Predicate<Doc>() {
                @Override
                public boolean apply(Doc doc) {
                    return doc.getId().equals(childCardId);
                }
            }).orNull();
            if (childCard == null
                    || childEdmSending.getResponseSignatureRequired() == null
                    || !childEdmSending.getResponseSignatureRequired().equals(childCard.getLgiSignRequired())) {
                return false;
            }
            if (isFormalizedDocument(childCard)) {
                childEdmSendingMap.put(childCardId, childEdmSending);
            } else {
                return false;
            }
        }
        // This second pass covers the other direction: every formalized document in the package
        // must have a child sending and signature details for this signer. Its patched content id
        // must not be blank, and it must point at the current outgoingFD attachment.
        for (Doc doc : docs) {
            if (isFormalizedDocument(doc)) {
                EdmSending childEdmSending = childEdmSendingMap.get(doc.getId());
                if (childEdmSending == null) {
                    return false;
                }
                // Signature details are queried once for each formalized document.
                EdmSignatureDetails edmSignatureDetails = loadEdmSignatureDetails(doc);
                if (edmSignatureDetails == null
                        || StringUtils.isBlank(edmSignatureDetails.getPatchedContentId())
                        || !signer.equals(edmSignatureDetails.getSigner())) {
                    return false;
                }

                CardAttachment attachment = getLastAttachmentVersionWithType(doc, "AttachmentType.outgoingFD");
                if (attachment == null || !attachment.equals(edmSignatureDetails.getAttachment())) {
                    return false;
                }
            }
        }
        return true;
    }

    // A document is formalized when its kind maps to any format other than NON_FORMALIZED.
    protected boolean isFormalizedDocument(Card doc) {
        return !EdmDocumentFormat.NON_FORMALIZED.equals(getEdmDocumentFormat(doc));
    }
}
