/*
 * Seeds and maintains the reference data that the legal-document (EDM) integration needs: two card
 * types, account and package doc kinds with their numerators, an incoming EDM doc kind, a curator
 * security role with entity and screen permissions, a receiving method, system attachment types
 * and workflow processes. The public methods branch on the licensing flag. When the integration is
 * not licensed they either do nothing or remove EDM pieces that were set up earlier. Creation can
 * be repeated: each record is looked up by a fixed id or code, often with soft deletion switched
 * off, and is created only when absent. The public methods open their own transactions, while the
 * protected helpers persist through the entity manager of the caller's transaction and must run
 * inside one. The doc kinds look up the card types that initLegalDocCardType persists, so that
 * method is expected to run before initLegalDocReferences.
 */
package com.telsaria.thesis.core.legaldocintegration;

import com.google.common.collect.Lists;
import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.Permission;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.app.LocaleProvider;
import com.telsaria.thesis.core.app.ProcStateDeployTools;
import com.telsaria.thesis.core.app.ThesisConstants;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngineAPI;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocReceivingMethod;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.core.enums.CategoryAttrsPlace;
import com.telsaria.thesis.utils.GetTx;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.jmx.WfEngineMBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as the managed bean ts_LegalDocInitializer. It keeps no state of its own beyond the
 * injected services, so its methods affect one another only through the data they persist.
 */
@ManagedBean("ts_LegalDocInitializer")
public class LegalDocInitializerImpl implements LegalDocInitializer {
    protected static final Log LOG = LogFactory.getLog(LegalDocInitializerImpl.class);

    /**
     * Supplies transactions and the entity manager bound to the current one; the protected helpers
     * call getEntityManager and so join whatever transaction their caller opened.
     */
    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected LicensingAPI licensingAPI;
    @Inject
    protected Messages messages;
    @Inject
    protected ProcStateDeployTools procStateDeployTools;
    @Inject
    protected Authentication authentication;
    @Inject
    protected TimeSource timeSource;
    /**
     * Answers the existence checks for records that may exist or be soft-deleted, and loads the
     * EDM curator security role.
     */
    @Inject
    protected LegalDocIntegrationWorker legalDocIntegrationWorker;
    /**
     * Deploys a process definition by name and returns a string that the deploy methods only log.
     */
    @Inject
    protected WfEngineMBean wfEngineMBean;
    /**
     * Called right after each licensed redeploy, with the process key, for the migration step.
     */
    @Inject
    protected ThesisWfEngineAPI wfEngineAPI;

    @Override
    public void initLegalDocCardType() {
        // Without the license nothing is created, and card types created on an earlier run are
        // left untouched.
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        // The session opened here is closed in the finally block even when the transaction throws.
        // The other public methods that open a session pair begin and end the same way.
        authentication.begin();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Each card type is looked up by its fixed id and created only when no row is found,
            // so repeated runs add nothing once both exist.
            CardType accountDocCardType = em.find(CardType.class, ThesisConstants.DOC_TYPE_ACCOUNT_DOC_ID);
            if (accountDocCardType == null) {
                createAccountDocCardType();
            }


            CardType packageDocCardType = em.find(CardType.class, ThesisConstants.DOC_TYPE_PACKAGE_DOC_ID);
            if (packageDocCardType == null) {
                createPackageDocCardType();
            }


            // Both card types commit together; if persisting either one throws, the commit is
            // skipped and tx.end closes the transaction without it.
            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }
    }

    /**
     * Builds the account-document card type with its fixed id, entity name and discriminator, and
     * persists it in the caller's transaction. Unlike the package card type, it gets no fields
     * XML.
     */
    protected void createAccountDocCardType() {
        CardType accountDocCardType = metadata.create(CardType.class);
        accountDocCardType.setId(ThesisConstants.DOC_TYPE_ACCOUNT_DOC_ID);
        accountDocCardType.setName("df$AccountDoc");
        accountDocCardType.setDiscriminator(140);

        persistence.getEntityManager().persist(accountDocCardType);
    }

    /**
     * Same pattern as the account card type, plus fields XML that declares the packageDoc field
     * hidden and optional.
     */
    protected void createPackageDocCardType() {
        CardType packageDocCardType = metadata.create(CardType.class);
        packageDocCardType.setId(ThesisConstants.DOC_TYPE_PACKAGE_DOC_ID);
        packageDocCardType.setName("df$PackageDoc");
        packageDocCardType.setDiscriminator(150);

        packageDocCardType.setFieldsXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\n" +
                "<fields>\n" +
                "  <field name=\"packageDoc\" visible=\"false\" required=\"false\"/>\n" +
                "</fields>");

        persistence.getEntityManager().persist(packageDocCardType);
    }

    @Override
    public void initLegalDocReferences() {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        authentication.begin();

        Transaction tx = persistence.createTransaction();
        try {
            // The doc kinds come first and resolve their card types with em.find by id. If
            // initLegalDocCardType has not persisted those card types, each new doc kind gets a
            // null doc type.
            initAccountDocDocKinds();
            initPackageDocDocKinds();

            // The worker's check also counts soft-deleted rows, so a deleted EDM incoming doc kind
            // is not recreated.
            if (!legalDocIntegrationWorker.isExistsOrSoftDeletedEdmIncomeDocKind()) {
                createEdmIncomeDocKind();
            }

            // A role found by the worker is used as it is. Otherwise the helper returns a
            // soft-deleted role with the fixed id, or creates one.
            Role edmCuratorRole = legalDocIntegrationWorker.loadEdmCuratorRole();
            if (edmCuratorRole == null) {
                edmCuratorRole = createEdmCuratorSecRole();
            }

            // Permissions are granted on every run. createPermissions updates targets that already
            // exist instead of duplicating them, so a rerun only resets their type and value.
            createEntityPermissions(edmCuratorRole, SubscriberEdm.class, "create", "update", "delete", "read");
            createEntityPermissions(edmCuratorRole, OperatorEdm.class, "read");
            // Screen targets are the screen ids as given, with no class-name prefix as entity
            // operations have.
            createScreenPermissions(edmCuratorRole, "ts$SubscriberEdm.browse", "createOutgoingFormalizedDocumentWindow");

            if (!legalDocIntegrationWorker.isExistsOrSoftDeletedOperatorEdmReceivingMethod()) {
                createOperatorEdmReceivingMethod();
            }

            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }
        // Runs after the commit, in its own session and transaction, so it can find the standard
        // package doc kind just committed. It is skipped if the block above throws.
        initDefaultDocKinds();
    }

    @Override
    public void initEndorsementLegalDoc() {
        // Unlike the other init methods there is no early license check here, because there is
        // work in both cases: configuring the process role when licensed and removing it when not.
        authentication.begin();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // Finds the EdmCurator role of the Endorsement process. getFirstResult gives null when
            // there is none, and then the transaction commits with no change.
            TsProcRole edmCuratorProcRole = em.createQuery(
                    "select r from wf$ProcRole r " +
                            "   where r.code = :roleCode " +
                            "   and r.proc.jbpmProcessKey = :procKey "
                    , TsProcRole.class)
                    .setParameter("roleCode", "EdmCurator")
                    .setParameter("procKey", "Endorsement")
                    .getFirstResult();

            if (edmCuratorProcRole != null) {

                // Licensed: binds the process role to the curator security role, makes it
                // single-user, and sets its message-based name, its ru/en localized name and sort
                // order 6. loadEdmCuratorRole can return null if initLegalDocReferences has not
                // yet created the role, and then the role is set to null.
                if (licensingAPI.getLegalDocIntegrationEnabled()) {                 //products licensed
                    edmCuratorProcRole.setRole(legalDocIntegrationWorker.loadEdmCuratorRole());
                    edmCuratorProcRole.setMultiUser(false);
                    edmCuratorProcRole.setName(messages.getMessage(getClass(), "edmCurator"));
                    edmCuratorProcRole.setLocName(MultiLanguageString.createFromParameters("Куратор ЭДО", "ru",
                            new String[] {"EDM curator", "en"}));
                    edmCuratorProcRole.setSortOrder(6);
                } else {                                                           //products not licensed
                    // Unlicensed: removes the process role and deletes the EDM states from
                    // getLegalDocEndorsementStates from the Endorsement process. This runs only
                    // while the role still exists, so a later run finds nothing and leaves the
                    // states as they are.
                    em.remove(edmCuratorProcRole);
                    procStateDeployTools.deleteProcStates("Endorsement", getLegalDocEndorsementStates());
                }
            }

            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }
    }

    @Override
    public void deployEdmReceivingProcess() {
        if (licensingAPI.getLegalDocIntegrationEnabled()) {
            // Licensed: redeploys the definition by name and then deletes three states by name.
            // The result string is only logged and is not checked.
            String result = wfEngineMBean.deployProcess("edmReceiving");
            procStateDeployTools.deleteProcStates("EdmReceiving", Arrays.asList("Started", "SwitchToResponseSigning", "RemoveOtherCurators"));
            LOG.info(result);

            // The migration runs inside the Transaction.Runnable handed to GetTx.run, which
            // supplies the entity manager argument; the runnable itself does not use em.
            GetTx.run(new Transaction.Runnable() {
                @Override
                public void run(EntityManager em) {
                    wfEngineAPI.migrateToLastProcessVersion("EdmReceiving");
                }
            });
        } else {
            // Unlicensed: removes the EdmReceiving process entity if there is one. Neither branch
            // opens an authentication session.
            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();

                TsProc edmReceivingProc = em.createQuery(
                        "select p from ts$Proc p " +
                                "where p.jbpmProcessKey = :procKey", TsProc.class)
                        .setParameter("procKey", "EdmReceiving").getFirstResult();

                // With no matching process the transaction commits with no change, so repeated
                // unlicensed runs are harmless.
                if (edmReceivingProc != null) {
                    em.remove(edmReceivingProc);
                }

                tx.commit();
            } catch (Exception ex) {
                LOG.info("Failed to delete EdmReceiving process");
            } finally {
                tx.end();
            }
        }
    }

    @Override
    public void deployEdmPackageReceivingProcess() {
        // Mirrors deployEdmReceivingProcess for the package process. It removes the same three
        // state names, runs the same migration step, and removes the process entity when
        // unlicensed.
        if (licensingAPI.getLegalDocIntegrationEnabled()) {
            String result = wfEngineMBean.deployProcess("edmPackageReceiving");
            procStateDeployTools.deleteProcStates("EdmPackageReceiving", Arrays.asList("Started", "SwitchToResponseSigning", "RemoveOtherCurators"));
            LOG.info(result);

            GetTx.run(new Transaction.Runnable() {
                @Override
                public void run(EntityManager em) {
                    wfEngineAPI.migrateToLastProcessVersion("EdmPackageReceiving");
                }
            });
        } else {
            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();

                TsProc edmPackageReceivingProc = em.createQuery(
                        "select p from ts$Proc p " +
                                "where p.jbpmProcessKey = :procKey", TsProc.class)
                        .setParameter("procKey", "EdmPackageReceiving").getFirstResult();

                if (edmPackageReceivingProc != null) {
                    em.remove(edmPackageReceivingProc);
                }

                tx.commit();
            } catch (Exception ex) {
                // As in the receiving method, the exception is dropped and only a fixed message is
                // logged.
                LOG.info("Failed to delete EdmPackageReceiving process");
            } finally {
                tx.end();
            }
        }
    }

    /**
     * Creates the incoming EDM doc kind on the simple-document card type; it is called only when
     * the worker finds no such doc kind, even a soft-deleted one. It numbers on commit and shows
     * category attributes on the main tab. Its fields XML marks every field optional and hides
     * availableForAll, orderCause, orderText, docSender, docReceiver, docCopyReceiver and
     * contractor.
     */
    protected void createEdmIncomeDocKind() {
        DocKind edmIncomeDocKind = metadata.create(DocKind.class);
        edmIncomeDocKind.setId(ThesisConstants.EDM_INCOME_DOC_KIND_ID);
        edmIncomeDocKind.setName("Входящий документ (ЭДО)");
        edmIncomeDocKind.setEntityType("df$SimpleDoc");
        edmIncomeDocKind.setIsDefault(false);
        edmIncomeDocKind.setDocType(persistence.getEntityManager().find(CardType.class,
                ThesisConstants.DOC_TYPE_SIMPLE_DOC_ID));
        edmIncomeDocKind.setNumeratorType(NumeratorType.ON_COMMIT);
        // Reuses an existing numerator with the fixed id, even a soft-deleted one, so re-creating
        // the doc kind keeps its numbering.
        edmIncomeDocKind.setNumerator(createEdmInboundNumerator());
        edmIncomeDocKind.setCategoryAttrsPlace(CategoryAttrsPlace.MAIN_TAB);
        edmIncomeDocKind.setAdditionalFieldsTabName("Доп. поля");
        edmIncomeDocKind.setDisableAddProcessActors(false);
        edmIncomeDocKind.setCreateOnlyByTemplate(false);
        edmIncomeDocKind.setAvailableToCreateOnMobileClient(false);
        edmIncomeDocKind.setFieldsXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\n" +
                "<fields>\n" +
                "<field name=\"addressee\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"responseToDoc\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"docKind\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"attachments\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"dateTime\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"date\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"finishDatePlan\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"createDate\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"officeExecutor\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"category\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"comment\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"officeContactPersonTo\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"owner\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"assignments\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"number\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"parentCard\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"sender\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"officeSignedBy\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"department\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"projects\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"receivingMethod\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"availableForAll\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"theme\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"orderCause\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"orderText\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"organization\" visible=\"true\" required=\"false\"/>\n" +
                "<field name=\"docSender\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"docReceiver\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"docCopyReceiver\" visible=\"false\" required=\"false\"/>\n" +
                "<field name=\"contractor\" visible=\"false\" required=\"false\"/>\n" +
                "</fields>");

        persistence.getEntityManager().persist(edmIncomeDocKind);
    }

    protected Numerator createEdmInboundNumerator() {
        // If any row with this id exists, deleted or not, it is returned as it is, so no second
        // entity with that id is persisted.
        Numerator numerator = getDespiteSoftDeleted(Numerator.class, LegalDocConstants.EDM_INBOUND_NUMERATOR_ID);
        if (numerator != null) {
            return numerator;
        }
        numerator = metadata.create(Numerator.class);
        numerator.setId(LegalDocConstants.EDM_INBOUND_NUMERATOR_ID);
        numerator.setCode("Входящий документ (ЭДО)");
        numerator.setLocName(MultiLanguageString.createFromParameters("Входящий документ (ЭДО)", "ru",
                new String[] {"Inbound document (EDM)", "en"}));
        // Groovy numbering script. When a docOfficeData binding exists and its office file's
        // nomenclature index is non-empty, the index plus a dash forms a prefix. The rest is the
        // next value of the edminbound sequence, padded to five digits. Example: index 12 and next
        // value 7 give 12-00007; without docOfficeData the result is 00007.
        numerator.setScript("def un = com.telsaria.cuba.core.global.AppBeans.get(\"cuba_UniqueNumbers\")\n" +
                "    String numPrefix = \"\"\n" +
                "    if(binding.variables.containsKey(\"docOfficeData\")) {\n" +
                "    com.telsaria.thesis.core.entity.OfficeFile officeFile = docOfficeData.getOfficeFile()\n" +
                "    if (officeFile && officeFile.getNomenclature().getIndex() != null && officeFile.getNomenclature().getIndex() != \"\") {\n" +
                "       numPrefix = officeFile.getNomenclature().getIndex() + \"-\"\n" +
                "    }\n" +
                "    }\n" +
                "    return numPrefix +String.valueOf( un.getNextNumber(\"edminbound\")).padLeft(5, \"0\")");
        numerator.setScriptEnabled(true);
        persistence.getEntityManager().persist(numerator);
        return numerator;
    }

    /**
     * The nine Endorsement state names tied to EDM sending, which initEndorsementLegalDoc deletes
     * when the integration is not licensed. A new list is built on each call, so a caller may
     * change it.
     */
    protected List<String> getLegalDocEndorsementStates() {
        return Lists.newArrayList("SwitchToEdmSending", "EdmSending", "EdmDetailsSendingClarification",
                "WaitingEdmSending", "SwitchToResponseSignatureWaiting", "ResponseSignatureWaiting",
                "SentToEdm", "ResponseSignatureReceived", "ResponseSignatureRefused");
    }

    /**
     * Although the caller already found no role through the worker, this still checks the fixed id
     * with soft deletion off. A deleted role is returned as it is, not restored, rather than
     * persisting another role with the same id.
     */
    protected Role createEdmCuratorSecRole() {
        Role edmCurator = getDespiteSoftDeleted(Role.class, ThesisConstants.EDM_CURATOR_SECURE_ROLE_ID);
        if (edmCurator != null) {
            return edmCurator;
        }
        edmCurator = metadata.create(Role.class);
        edmCurator.setId(ThesisConstants.EDM_CURATOR_SECURE_ROLE_ID);
        edmCurator.setName("EdmCuratorRole");
        edmCurator.setLocName("Куратор ЭДО");
        edmCurator.setDescription("Роль, предоставляющая права отправки и получения документов ЭДО");

        persistence.getEntityManager().persist(edmCurator);
        return edmCurator;
    }

    /**
     * Builds ENTITY_OP targets as className:operation, each with value 1. For example, class name
     * X with read and update gives X:read and X:update. requireNonNull throws NullPointerException
     * if metadata knows no class for the entity.
     */
    protected void createEntityPermissions(Role role, Class entityClass, String... operations) {
        MetaClass metaClass = Objects.requireNonNull(metadata.getClass(entityClass));
        // If the entity extends another one, the original entity's name is used, so the target
        // carries the base name and not the extension's.
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        String className = originalMetaClass != null ? originalMetaClass.getName() : metaClass.getName();

        List<String> permissionTargets = new ArrayList<>();
        for (String permission : operations) {
            permissionTargets.add(className + ":" + permission);
        }

        createPermissions(role, PermissionType.ENTITY_OP, 1, permissionTargets);
    }

    /**
     * Grants every given screen id as a SCREEN permission with value 1.
     */
    protected void createScreenPermissions(Role role, String... screens) {
        createPermissions(role, PermissionType.SCREEN, 1, screens);
    }

    /**
     * Varargs adapter that wraps the targets in a list and delegates to the list version.
     */
    protected void createPermissions(Role role, PermissionType permissionType, Integer value, String... targets) {
        createPermissions(role, permissionType, value, Arrays.asList(targets));
    }

    /**
     * Reconciles the role's permissions with the requested targets. A permission already on a
     * target gets the requested type and value; a missing target gets a new permission, which is
     * persisted and added to the role's set. Permissions on other targets are never removed.
     */
    protected void createPermissions(Role role, PermissionType permissionType, Integer value, List<String> targets) {
        // Indexed by target. If the role holds two permissions with the same target, the one
        // iterated last wins, and only that one is updated.
        Map<String, Permission> permissionByTargetMap = new HashMap<>();

        // A role created in this transaction may have no collection yet, so an empty set is
        // installed before iterating and adding.
        if (role.getPermissions() == null) {
            role.setPermissions(new HashSet<>());
        }
        for (Permission permission : role.getPermissions()) {
            permissionByTargetMap.put(permission.getTarget(), permission);
        }

        for (String target : targets) {
            Permission oldPermission = permissionByTargetMap.get(target);
            if (oldPermission != null) {
                // Type and value are written only when they differ, so matching permissions are
                // left as they are. value must not be null; equals compares Integer by value,
                // since identity comparison would fail outside the small-integer cache.
                if (oldPermission.getType() != permissionType) {
                    oldPermission.setType(permissionType);
                }
                if (!value.equals(oldPermission.getValue())) {
                    oldPermission.setValue(value);
                }

                continue;
            }

            Permission permission = metadata.create(Permission.class);
            permission.setRole(role);
            permission.setTarget(target);
            permission.setType(permissionType);
            permission.setValue(value);

            // Recorded in the map as well, so a target repeated in the input updates this new
            // permission instead of creating a second one.
            permissionByTargetMap.put(target, permission);
            role.getPermissions().add(permission);

            // Persisted in the caller's transaction, alongside the in-memory link from the role.
            persistence.getEntityManager().persist(permission);
        }
    }

    /**
     * Called only when the worker reports no such receiving method, deleted or not; persists it
     * with its fixed id and name.
     */
    protected void createOperatorEdmReceivingMethod() {
        DocReceivingMethod operatorEdmReceivingMethod = metadata.create(DocReceivingMethod.class);
        operatorEdmReceivingMethod.setId(ThesisConstants.OPERATOR_EDM_RECEIVING_METHOD_ID);
        operatorEdmReceivingMethod.setName("Через оператора ЭДО");
        persistence.getEntityManager().persist(operatorEdmReceivingMethod);
    }

    @Override
    public void initLegalDocAttachmentTypes() {
        if (!licensingAPI.getLegalDocIntegrationEnabled()) {
            return;
        }

        authentication.begin();

        // Each code gets its own transactions, so codes handled before a failure stay committed.
        // The exception still propagates and the remaining codes are skipped.
        try {
            createSystemAttachmentType("AttachmentType.outgoingFD");
            createSystemAttachmentType("AttachmentType.FDPrintForm");
            createSystemAttachmentType("AttachmentType.incomingFD");
            createSystemAttachmentType("AttachmentType.buyerTitle");
            createSystemAttachmentType("AttachmentType.signatureRejection");
            createSystemAttachmentType("AttachmentType.incomingBuyerTitle");
            createSystemAttachmentType("AttachmentType.incomingSignatureRejection");
            createSystemAttachmentType("AttachmentType.edmArchive");
        } finally {
            authentication.end();
        }
    }

    /**
     * Makes sure an attachment type with the given code exists and, when this call created it,
     * flags it as a system type.
     */
    protected void createSystemAttachmentType(String code) {
        AttachmentType attachmentType;
        Transaction tx = persistence.createTransaction();
        EntityManager em = persistence.getEntityManager();
        try {
            // Soft deletion is off only for the lookup, so a deleted type with the same code
            // counts as existing. It is switched back on before any persist.
            em.setSoftDeletion(false);
            attachmentType = em.createQuery("select att from wf$AttachmentType att where att.code = :code",
                    AttachmentType.class).setParameter("code", code).getFirstResult();
            em.setSoftDeletion(true);

            // An existing type returns here. The transaction ends uncommitted in finally and
            // updateAttachmentSystemFlag is never reached, so only types created by this call get
            // the flag.
            if (attachmentType != null) {
                return;
            }
            attachmentType = metadata.create(AttachmentType.class);
            attachmentType.setCode(code);
            attachmentType.setIsDefault(false);
            em.persist(attachmentType);

            // The insert is committed before the flag update, which runs in a separate transaction
            // and finds the row by its id.
            tx.commit();
        } finally {
            tx.end();
        }

        updateAttachmentSystemFlag(code, attachmentType);
    }

    /**
     * Sets ISSYSTEM to true with a native SQL update on the row's id. The converter turns the
     * Boolean and the UUID into the SQL objects the database expects.
     */
    protected void updateAttachmentSystemFlag(String code, AttachmentType attachmentType) {
        Preconditions.checkNotNullArgument(attachmentType);

        Transaction tx = persistence.createTransaction();
        EntityManager em = persistence.getEntityManager();
        try {
            try {
                DbTypeConverter converter = persistence.getDbTypeConverter();
                em.createNativeQuery("update WF_ATTACHMENTTYPE set ISSYSTEM = ?1 where ID = ?2")
                        .setParameter(1, converter.getSqlObject(Boolean.TRUE))
                        .setParameter(2, converter.getSqlObject(attachmentType.getId()))
                        .executeUpdate();
            } catch (Exception e) {
                LOG.error("Attachment type isSystem property update error", e);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected void initAccountDocDocKinds() {
        // Thirteen account doc kinds, each with a fixed doc-kind id, display name, numerator id
        // and its own unique-number sequence name. Each call skips a kind whose id already exists,
        // deleted or not.
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID, "Акт",
                LegalDocConstants.ACCOUNT_DOC_ACT_NUMERATOR_ID, "accountdocact");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID, "Акт приёмки-сдачи работ и услуг",
                LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_NUMERATOR_ID, "accountdoctakingoveract");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID, "Товарная накладная",
                LegalDocConstants.ACCOUNT_DOC_WAYBILL_NUMERATOR_ID, "accountdocwaybill");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID, "Унифицированная накладная (ТОРГ-12)",
                LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_NUMERATOR_ID, "accountdocuniwaybill");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID, "Счет",
                LegalDocConstants.ACCOUNT_DOC_BILL_NUMERATOR_ID, "accountdocbill");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID, "Счет-фактура",
                LegalDocConstants.ACCOUNT_DOC_INVOICE_NUMERATOR_ID, "accountdocinvoice");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID, "УПД",
                LegalDocConstants.ACCOUNT_DOC_UTD_NUMERATOR_ID, "accountdocutd");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID, "УКД",
                LegalDocConstants.ACCOUNT_DOC_UCD_NUMERATOR_ID, "accountdocucd");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID, "Исправление УПД",
                LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_NUMERATOR_ID, "accountdocrevutd");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID, "КСФ",
                LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_NUMERATOR_ID, "accountdocinvoicecor");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID, "Исправление счета-фактуры",
                LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_NUMERATOR_ID, "accountdocrevinvoice");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID, "Исправление УКД",
                LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_NUMERATOR_ID, "accountdocrevucd");
        createAccountDocDocKind(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID, "Исправление КСФ",
                LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_NUMERATOR_ID, "accountdocrevinvoicecor");
    }

    protected void initPackageDocDocKinds() {
        // A single package doc kind, the standard one, which initDefaultDocKinds later sets as the
        // package card type's default.
        createPackageDocDocKind(LegalDocConstants.PACKAGE_DOC_STANDARD_DOC_KIND_ID, "Пакет документов",
                LegalDocConstants.PACKAGE_DOC_NUMERATOR_ID, "packagedoc");
    }

    /**
     * Sets the standard package doc kind as the default of the package card type. This happens
     * only when the card type exists and has no default yet, so a default chosen elsewhere is
     * kept.
     */
    protected void initDefaultDocKinds() {
        authentication.begin();

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // set default doc kind for document (package document)
            CardType packageDocCardType = em.find(CardType.class, ThesisConstants.DOC_TYPE_PACKAGE_DOC_ID);
            if (packageDocCardType != null && packageDocCardType.getDocKindDefault() == null) {
                // Fetched with soft deletion off, so even a deleted standard doc kind can become
                // the default; if the id is missing, nothing changes.
                DocKind docKind = getDespiteSoftDeleted(DocKind.class, LegalDocConstants.PACKAGE_DOC_STANDARD_DOC_KIND_ID);
                if (docKind != null) {
                    packageDocCardType.setDocKindDefault(docKind);
                    em.merge(packageDocCardType);
                }
            }

            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }
    }

    /**
     * Unlike the account kinds, this doc kind is flagged default and points at the package card
     * type. Its fields XML makes locked and contractor required and hides the amount, VAT,
     * currency, resolution, finishDatePlan and packageDoc fields.
     */
    protected void createPackageDocDocKind(UUID docKindId, String name,
                                           UUID numeratorId, String numeratorSequenceName) {
        // Any doc kind with this id, even a soft-deleted one, stops creation; its numerator is
        // then not checked or created either.
        DocKind newDocKind = getDespiteSoftDeleted(DocKind.class, docKindId);
        if (newDocKind != null) {
            return;
        }

        EntityManager em = persistence.getEntityManager();
        newDocKind = metadata.create(DocKind.class);
        newDocKind.setId(docKindId);
        newDocKind.setName(name);
        newDocKind.setEntityType("df$PackageDoc");
        newDocKind.setIsDefault(true);
        newDocKind.setDocType(em.find(CardType.class, ThesisConstants.DOC_TYPE_PACKAGE_DOC_ID));
        newDocKind.setNumeratorType(NumeratorType.ON_COMMIT);
        newDocKind.setNumerator(createPackageDocDocKindNumerator(numeratorId, numeratorSequenceName));
        newDocKind.setCategoryAttrsPlace(CategoryAttrsPlace.MAIN_TAB);
        newDocKind.setAdditionalFieldsTabName("Доп. поля");
        newDocKind.setDisableAddProcessActors(false);
        newDocKind.setCreateOnlyByTemplate(false);
        newDocKind.setAvailableToCreateOnMobileClient(false);

        newDocKind.setFieldsXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\n" +
                "<fields>\n" +
                "  <field name=\"locked\" visible=\"true\" required=\"true\" signed=\"false\"/>\n" +
                "  <field name=\"addressees\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"amount\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatInclusive\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"contractor\" visible=\"true\" required=\"true\" signed=\"false\"/>\n" +
                "  <field name=\"number\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"responseToDoc\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"officeSignedBy\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"officeExecutor\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"sender\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"receivingMethod\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"employeeExecutor\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"owner\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"date\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"parentCard\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatAmount\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"currency\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"organization\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatRate\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"docCategory\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"resolution\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"finishDatePlan\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"comment\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"packageDoc\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "</fields>");

        em.persist(newDocKind);
    }

    /**
     * Builds an account doc kind whose fields XML depends on which of the id groups below the id
     * belongs to. The card type is resolved by id, as for package kinds.
     */
    protected void createAccountDocDocKind(UUID docKindId, String name,
                                           UUID numeratorId, String numeratorSequenceName) {
        DocKind outgoingFDDocKind = getDespiteSoftDeleted(DocKind.class, docKindId);
        if (outgoingFDDocKind != null) {
            return;
        }

        EntityManager em = persistence.getEntityManager();
        outgoingFDDocKind = metadata.create(DocKind.class);
        outgoingFDDocKind.setId(docKindId);
        outgoingFDDocKind.setName(name);
        outgoingFDDocKind.setEntityType("df$AccountDoc");
        outgoingFDDocKind.setIsDefault(false);
        outgoingFDDocKind.setDocType(em.find(CardType.class, ThesisConstants.DOC_TYPE_ACCOUNT_DOC_ID));
        outgoingFDDocKind.setNumeratorType(NumeratorType.ON_COMMIT);
        outgoingFDDocKind.setNumerator(createAccountDocDocKindNumerator(numeratorId, numeratorSequenceName));
        outgoingFDDocKind.setCategoryAttrsPlace(CategoryAttrsPlace.MAIN_TAB);
        outgoingFDDocKind.setAdditionalFieldsTabName("Доп. поля");
        outgoingFDDocKind.setDisableAddProcessActors(false);
        outgoingFDDocKind.setCreateOnlyByTemplate(false);
        outgoingFDDocKind.setAvailableToCreateOnMobileClient(false);

        // Worked example for the revised UCD id: formalized and revised-correction are true, so
        // isCorrectionType is true and all three original-document groups are visible. For the
        // plain act id no flag is set: amount is visible and required, owner and docCategory show,
        // and every original-document field is hidden.
        boolean isFormalized = isFormalizedAccountDocDocKind(docKindId);
        boolean isRevised = isRevisedAccountDocDocKind(docKindId);
        boolean isCorrection = isCorrectionAccountDocDocKind(docKindId);
        boolean isRevisedCorrection = isRevisedCorrectionAccountDocDocKind(docKindId);
        boolean isCorrectionType = isCorrection || isRevisedCorrection;
        // Visibility nests. Revised kinds show the original document; corrections also show the
        // revised original; revised corrections add the original correction on top.
        boolean isOriginalDocInfoVisible = isRevised || isCorrection || isRevisedCorrection;
        boolean isOriginalRevisedDocInfoVisible = isCorrection || isRevisedCorrection;
        boolean isOriginalCorrectionDocInfoVisible = isRevisedCorrection;

        // Each flag becomes the literal true or false in its attribute. Contractor is required for
        // every account kind, and amount is required exactly when it is visible, that is, for
        // non-correction kinds.
        outgoingFDDocKind.setFieldsXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "\n" +
                "<fields>\n" +
                "  <field name=\"addressees\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"amount\" visible=\"" + (isCorrectionType ? "false" : "true") + "\" required=\"" + (isCorrectionType ? "false" : "true") + "\" signed=\"false\"/>\n" +
                "  <field name=\"vatInclusive\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"contractor\" visible=\"true\" required=\"true\" signed=\"false\"/>\n" +
                "  <field name=\"number\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"responseToDoc\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"officeSignedBy\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"officeExecutor\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"sender\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"receivingMethod\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"employeeExecutor\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"owner\" visible=\"" + (isFormalized ? "false" : "true") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"date\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"parentCard\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatAmount\" visible=\"" + (isCorrectionType ? "false" : "true") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"currency\" visible=\"" + (isCorrectionType ? "false" : "true") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"organization\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatRate\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"docCategory\" visible=\"" + (isFormalized ? "false" : "true") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"resolution\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"finishDatePlan\" visible=\"false\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"comment\" visible=\"true\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"amountInc\" visible=\"" + (isCorrectionType ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"amountDec\" visible=\"" + (isCorrectionType ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatAmountInc\" visible=\"" + (isCorrectionType ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"vatAmountDec\" visible=\"" + (isCorrectionType ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalDoc\" visible=\"" + (isOriginalDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalDocNo\" visible=\"" + (isOriginalDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalDocDate\" visible=\"" + (isOriginalDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalRevisedDoc\" visible=\"" + (isOriginalRevisedDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalRevisedDocNo\" visible=\"" + (isOriginalRevisedDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalRevisedDocDate\" visible=\"" + (isOriginalRevisedDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalCorrectionDoc\" visible=\"" + (isOriginalCorrectionDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalCorrectionDocNo\" visible=\"" + (isOriginalCorrectionDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "  <field name=\"originalCorrectionDocDate\" visible=\"" + (isOriginalCorrectionDocInfoVisible ? "true" : "false") + "\" required=\"false\" signed=\"false\"/>\n" +
                "</fields>");

        em.persist(outgoingFDDocKind);
    }

    /**
     * Returns an existing numerator with this id, deleted or not. Otherwise it builds one whose
     * code and Russian name come from the message AccountDoc.numerator.<uuid> in the ru locale,
     * with the English name from the same key in en.
     */
    protected Numerator createAccountDocDocKindNumerator(UUID numeratorId, String numeratorSequenceName) {
        Numerator numerator = getDespiteSoftDeleted(Numerator.class, numeratorId);
        if (numerator != null) {
            return numerator;
        }
        numerator = metadata.create(Numerator.class);
        numerator.setId(numeratorId);

        String msgKey = "AccountDoc.numerator." + numeratorId.toString();
        String ru = messages.getMessage(getClass(), msgKey, LocaleProvider.get("ru"));
        String en = messages.getMessage(getClass(), msgKey, LocaleProvider.get("en"));

        numerator.setCode(ru);
        numerator.setLocName(MultiLanguageString.createFromParameters(
                ru, "ru",
                new String[] {en, "en"}));
        // Same script as the inbound numerator but using the given sequence; for example,
        // accountdocbill with no office data and next value 315 gives 00315. The name is spliced
        // between double quotes in the script, so it must not contain a quote or backslash.
        numerator.setScript("def un = com.telsaria.cuba.core.global.AppBeans.get(\"cuba_UniqueNumbers\")\n" +
                "    String numPrefix = \"\"\n" +
                "    if(binding.variables.containsKey(\"docOfficeData\")) {\n" +
                "    com.telsaria.thesis.core.entity.OfficeFile officeFile = docOfficeData.getOfficeFile()\n" +
                "    if (officeFile && officeFile.getNomenclature().getIndex() != null && officeFile.getNomenclature().getIndex() != \"\") {\n" +
                "       numPrefix = officeFile.getNomenclature().getIndex() + \"-\"\n" +
                "    }\n" +
                "    }\n" +
                "    return numPrefix +String.valueOf( un.getNextNumber(\"" + numeratorSequenceName + "\")).padLeft(5, \"0\")");
        numerator.setScriptEnabled(true);
        persistence.getEntityManager().persist(numerator);
        return numerator;
    }

    /**
     * Same as the account numerator, but the names come from the key PackageDoc.numerator.<uuid>.
     */
    protected Numerator createPackageDocDocKindNumerator(UUID numeratorId, String numeratorSequenceName) {
        Numerator numerator = getDespiteSoftDeleted(Numerator.class, numeratorId);
        if (numerator != null) {
            return numerator;
        }
        numerator = metadata.create(Numerator.class);
        numerator.setId(numeratorId);

        String msgKey = "PackageDoc.numerator." + numeratorId.toString();
        String ru = messages.getMessage(getClass(), msgKey, LocaleProvider.get("ru"));
        String en = messages.getMessage(getClass(), msgKey, LocaleProvider.get("en"));

        numerator.setCode(ru);
        numerator.setLocName(MultiLanguageString.createFromParameters(
                ru, "ru",
                new String[] {en, "en"}));

        numerator.setScript("def un = com.telsaria.cuba.core.global.AppBeans.get(\"cuba_UniqueNumbers\")\n" +
                "    String numPrefix = \"\"\n" +
                "    if(binding.variables.containsKey(\"docOfficeData\")) {\n" +
                "    com.telsaria.thesis.core.entity.OfficeFile officeFile = docOfficeData.getOfficeFile()\n" +
                "    if (officeFile && officeFile.getNomenclature().getIndex() != null && officeFile.getNomenclature().getIndex() != \"\") {\n" +
                "       numPrefix = officeFile.getNomenclature().getIndex() + \"-\"\n" +
                "    }\n" +
                "    }\n" +
                "    return numPrefix +String.valueOf( un.getNextNumber(\"" + numeratorSequenceName + "\")).padLeft(5, \"0\")");
        numerator.setScriptEnabled(true);
        persistence.getEntityManager().persist(numerator);
        return numerator;
    }

    /**
     * Ten of the thirteen account kinds count as formalized. The act, waybill and bill kinds do
     * not, so they keep owner and docCategory visible. A null id matches nothing and returns
     * false.
     */
    protected boolean isFormalizedAccountDocDocKind(UUID docKindId) {
        return LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId);
    }

    /**
     * Revisions of an original document: the revised UTD and the revised invoice.
     */
    protected boolean isRevisedAccountDocDocKind(UUID docKindId) {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID.equals(docKindId);
    }

    /**
     * Corrections: UCD and invoice correction. For these, createAccountDocDocKind hides amount,
     * VAT amount and currency and shows the increase and decrease fields.
     */
    protected boolean isCorrectionAccountDocDocKind(UUID docKindId) {
        return LegalDocConstants.ACCOUNT_DOC_UCD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId);
    }

    /**
     * Revised corrections are kept apart from plain corrections here, but createAccountDocDocKind
     * treats both as correction types and gives them the extra original-correction fields.
     */
    protected boolean isRevisedCorrectionAccountDocDocKind(UUID docKindId) {
        return LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID.equals(docKindId)
                || LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID.equals(docKindId);
    }

    /**
     * Finds an entity by id including soft-deleted rows, by turning soft deletion off on the
     * caller's entity manager for this one lookup. It is then set back to true, not to its earlier
     * value, so later queries in the same transaction hide deleted rows. Returns null when no row
     * has the id.
     */
    protected <T extends StandardEntity> T getDespiteSoftDeleted(Class<T> entityClass, UUID id) {
        EntityManager em = persistence.getEntityManager();
        em.setSoftDeletion(false);
        T entity = em.find(entityClass, id);
        em.setSoftDeletion(true);
        return entity;
    }
}
