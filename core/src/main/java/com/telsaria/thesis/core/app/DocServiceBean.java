/*
 * Spring service that answers document questions for the UI and other beans. It finds the nearest
 * incoming doc among a card's parents, counts or lists the docs of a doc kind, and checks that doc
 * kind names are unique. It also decides whether the current or substituted user may select main
 * attachments, remove attachments or change a template. Each database lookup runs in its own short
 * transaction from the injected Persistence and ends in a finally block, so callers need no
 * transaction of their own. Permission checks combine the user's open workflow assignments,
 * process roles checked through UserSessionTools, and whether a jBPM process has been started on
 * the card.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_DocService")
public class DocServiceBean implements DocService {

    private Log log = LogFactory.getLog("thesis_DocService");

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfService wfService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionTools userSessionTools;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Walks the card and its ancestors, nearest first, and returns the first Doc whose office kind
     * is INCOME, reloaded with the loadResponseTo view. Non-Doc cards in the chain are skipped.
     * Each Doc is reloaded in a separate transaction, and null comes back when the card is null or
     * no such doc exists.
     */
    public Doc getIncomeOfficeDocFromHierarchy(Card card) {
        List<Card> cards = getParentCardsHierarchy(card);
        if (!cards.isEmpty()) {
            for (Card cardItem : cards) {
                if (cardItem instanceof Doc) {
                    Doc doc = reload(((Doc) cardItem), "loadResponseTo");
                    if (doc != null && DocOfficeDocKind.INCOME.equals(doc.getDocOfficeDocKind())) {
                        return doc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any exception is logged with its stack trace and -1 is returned instead, so callers must
     * read a negative result as a failed query, not as zero docs.
     */
    public Long getCountDocsWithSpecifiedDocKind(UUID docKindId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Query query = em.createQuery("select count(d) from df$Doc d " +
                    "join fetch d.docKind " +
                    "  where d.docKind.id = :docKindId")
                    .setParameter("docKindId", docKindId);

            Long count = (Long) query.getSingleResult();

            tx.commit();
            return count;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return -1L;
        } finally {
            tx.end();
        }
    }

    /**
     * Before loading, the category attribute values of every doc of this kind are deleted in the
     * same transaction. They are committed together with the read, so they are gone even if the
     * caller only wanted the list. If either statement throws, the transaction ends without commit
     * and neither takes effect.
     */
    public List<Doc> getDocsWithDocKind(UUID docKindId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            deleteLinkedCategoryAttributeValue(em, docKindId);

            List<Doc> result = em.createQuery("select d from df$Doc d " +
                    "join fetch d.docKind " +
                    "  where d.docKind.id = :docKindId")
                    .setView(metadata.getViewRepository().getView(Doc.class, "doc-browse").setLoadPartialEntities(true))
                    .setParameter("docKindId", docKindId)
                    .getResultList();

            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * True when another doc kind of the same doc type already has this name. The id <> :id
     * condition keeps the kind being edited from matching itself, and one row is enough to prove a
     * duplicate, hence the limit of 1.
     */
    public boolean isSameDocKindExist(DocKind docKind) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List result = em.createQuery("select d.name from df$DocKind d " +
                    "  where d.name = :docKindName " +
                    "  and d.docType.id = :docType " +
                    "  and d.id <> :id")
                    .setParameter("id", docKind.getId())
                    .setParameter("docType", docKind.getDocType())
                    .setParameter("docKindName", docKind.getName())
                    .setMaxResults(1)
                    .getResultList();

            tx.commit();
            return !result.isEmpty();
        } finally {
            tx.end();
        }
    }

    /**
     * Returns the card and its parent cards, from the card up to the top parent.
     */
    protected List<Card> getParentCardsHierarchy(Card card) {
        // A null card gives an empty list, which getIncomeOfficeDocFromHierarchy turns into a null
        // result.
        if (card == null) {
            return Collections.emptyList();
        }
        Transaction tx = persistence.getTransaction();
        try {
            List<Card> parents = new ArrayList<>();
            // The card is reloaded first so parent links are read through the entity manager. The
            // loop then follows getParentCard until a card has no parent: card C with parent B,
            // whose parent is A, yields [C, B, A].
            card = persistence.getEntityManager().reload(card);
            while (card != null) {
                parents.add(card);
                card = card.getParentCard();
            }
            tx.commit();

            return parents;
        } finally {
            tx.end();
        }
    }

    /**
     * Only the id of the passed doc is used; the result is a fresh instance read with the named
     * view.
     */
    protected Doc reload(Doc doc, String viewName) {
        Transaction tx = persistence.createTransaction();
        try {
            Doc reloadDoc = persistence.getEntityManager().reload(Doc.class, doc.getId(), viewName);
            tx.commit();

            return reloadDoc;
        } finally {
            tx.end();
        }
    }

    // Deletes the category attribute values of all docs of the given doc kind
    private void deleteLinkedCategoryAttributeValue(EntityManager em, UUID prevId) {
        // Runs as one bulk statement through executeUpdate, so the values are removed without
        // being loaded as entities.
        em.createQuery("delete from sys$CategoryAttributeValue cav " +
                "where exists (select d from df$Doc d " +
                "   where d.docKind.id = :docKindId " +
                "   and cav.entity.entityId = d.id)")
                .setParameter("docKindId", prevId).executeUpdate();
    }

    /**
     * Returns a count, not a boolean: the number of docs that are neither templates nor versions
     * of another doc and whose office data points to the given office file. Zero means the file
     * holds no such docs.
     */
    public Long isOfficeFileContainsDocs(OfficeFile officeFile) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            return (Long) em.createQuery("select count(d) from df$Doc d " +
                    "    where d.template = false " +
                    "    and d.versionOf is null " +
                    "    and d.docOfficeData.officeFile.id = :officeFile")
                    .setParameter("officeFile", officeFile)
                    .getSingleResult();
        } finally {
            tx.end();
        }
    }

    /**
     * Compares the current user, or the user being substituted, with the card's substituted
     * creator; a card without a creator gives false.
     */
    protected boolean isUserCardCreator(Card item) {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return user.equals(item.getSubstitutedCreator()) ? true : false;
    }

    public boolean isCurrentUserAdminOrInitiator(Card item) {
        return userSessionTools.isCurrentUserInProcRole(item, "Endorsement", "Initiator") ||
                userSessionTools.isCurrentUserAdministrator();
    }

    /**
     * A doc that is a version of another doc never allows the choice, even for an administrator.
     * Otherwise administrators always may, and everyone else goes through the role-and-state
     * check.
     */
    public boolean isUserCanSelectMainAttachments(Card item) {
        if (item instanceof Doc && ((Doc) item).getVersionOf() != null)
            return false;
        if (userSessionTools.isCurrentUserAdministrator())
            return true;

        return isMainAttachmentSelectionEnabledByRoleAndState(item);
    }

    /**
     * Both must hold: some attachment in the version chain is already main, and the user passes
     * the role-and-state check.
     */
    public boolean isNewVersionMainAttachmentDialogEnabled(Card item, Attachment attachment) {
        return isHaveMainAttachmentInHierarchy(attachment) && isMainAttachmentSelectionEnabledByRoleAndState(item);
    }

    /**
     * An unsaved attachment is not yet in the database, so only its own main flag is read, cast as
     * a ThesisCardAttachment. A saved one is reloaded with the version view. If its own flag is
     * not set, a count query looks at related versions on cards that are not deleted.
     */
    protected boolean isHaveMainAttachmentInHierarchy(Attachment attachment) {
        if (attachment == null) {
            return false;
        }
        if (PersistenceHelper.isNew(attachment)) {
            return ((ThesisCardAttachment) attachment).getMain();
        }
        boolean isMainAttachInHierarchy = false;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            attachment = em.reload(attachment, "version");
            // If the reload gives null, the transaction ends without commit and false is returned.
            if (attachment != null) {
                if (attachment instanceof ThesisCardAttachment) {
                    isMainAttachInHierarchy = ((ThesisCardAttachment) attachment).getMain();
                }
                if (!isMainAttachInHierarchy) {
                    Query mainAttachmentQuery;
                    // An original has no versionOf, so its related rows are the attachments whose
                    // versionOf points at it: for original A with versions A1 and A2, the query
                    // counts A1 and A2.
                    if (attachment.getVersionOf() == null) { // find main of all versions for current
                        mainAttachmentQuery = em.createQuery("select count(c) from wf$CardAttachment c " +
                                "    where c.versionOf.id = :attachmentId " +
                                "    and c.card.deleteTs is null " +
                                "    and c.main is not null " +
                                "    and c.main = true")
                                .setParameter("attachmentId", attachment);
                    } else { // find main for all others versions
                        // For a version, its siblings are the original plus every version of that
                        // original, minus itself: for A2 the query counts A and A1.
                        mainAttachmentQuery = em.createQuery("select count(c) from wf$CardAttachment c " +
                                "    where (c.versionOf.id = :parentId " +
                                "        or c.id = :parentId) " +
                                "    and c.id <> :attachmentId " +
                                "    and c.card.deleteTs is null " +
                                "    and c.main is not null " +
                                "    and c.main = true")
                                .setParameter("parentId", attachment.getVersionOf())
                                .setParameter("attachmentId", attachment);
                    }
                    // Any count above zero means some other attachment in the chain is main.
                    isMainAttachInHierarchy = (Long) mainAttachmentQuery.getSingleResult() > 0;
                }
                tx.commit();
            }
        } finally {
            tx.end();
        }
        return isMainAttachInHierarchy;
    }

    /**
     * Loads the current or substituted user's unfinished assignments on this card. Selection is
     * then allowed in two cases: the user created the card and no process has started, or a
     * process has started, the user has at least one open assignment here, and the user holds the
     * Initiator role.
     */
    protected boolean isMainAttachmentSelectionEnabledByRoleAndState(Card item) {
        List<Assignment> assignments;
        Transaction tx = persistence.createTransaction();
        try {
            assignments = persistence.getEntityManager().createQuery(
                    "select a from wf$Assignment a " +
                            "    where a.card.id = :cardId " +
                            "    and a.user.id = :userId " +
                            "    and a.finished is null", Assignment.class)
                    .setParameter("cardId", item.getId())
                    .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                    .getResultList();
            tx.commit();
        } finally {
            tx.end();
        }

        // && binds tighter than ||, so the expression is two alternatives joined by ||.
        return isUserCardCreator(item) && item.getJbpmProcessId() == null ||
                item.getJbpmProcessId() != null && assignments.size() > 0
                        && userSessionTools.isCurrentUserInProcRole(item, "Initiator");
    }

    /**
     * Unsaved attachments can always be removed. When the attachment belongs to a Doc card and the
     * doc is a version of another, removal is refused. Otherwise removal needs
     * isRemoveAttachmentEnabled for the doc, plus either administrator rights or being the user
     * who created the attachment.
     */
    public boolean isCurrentUserCanRemoveAttachment(CardAttachment attachment, Doc item) {
        if (PersistenceHelper.isNew(attachment)) {
            return true;
        }
        if (attachment.getCard() instanceof Doc) {
            if (item.getVersionOf() != null)
                return false;
        }
        boolean removeAttachmentsEnabled = isRemoveAttachmentEnabled(item);
        UserSession userSession = AppBeans.get(UserSessionSource.class).getUserSession();
        return (removeAttachmentsEnabled
                && (userSessionTools.isCurrentUserAdministrator()
                || userSession.getCurrentOrSubstitutedUser().equals(attachment.getSubstitutedCreator()))
        );
    }

    /**
     * False only when all of these hold: the doc is not a template, the user is not an
     * administrator, a process id is set that contains one of the endorsement codes, the user is
     * Initiator in one of those processes, and the card is not in the Improvement state.
     */
    public boolean isRemoveAttachmentEnabled(Doc item) {
        return getTemplate(item)
                || userSessionTools.isCurrentUserAdministrator()
                || item.getJbpmProcessId() == null
                || !(
                (item.getJbpmProcessId().contains("Endorsement")
                        || item.getJbpmProcessId().contains("ProtocolEndorsement")
                        || item.getJbpmProcessId().contains("AgendaEndorsement"))
                        && (userSessionTools.isCurrentUserInProcRole(item, "Endorsement", "Initiator")
                        || userSessionTools.isCurrentUserInProcRole(item, "AgendaEndorsement", "Initiator")
                        || userSessionTools.isCurrentUserInProcRole(item, "ProtocolEndorsement", "Initiator")))
                || WfUtils.isCardInState(item, "Improvement");
    }

    public boolean isCurrentUserCanChangeTemplate(Doc doc) {
        return isUserDocCreator(doc) || userSessionTools.isCurrentUserAdministrator();
    }

    public boolean isUserDocCreator(Doc doc) {
        return isUserCardCreator(doc);
    }

    /**
     * A null template flag counts as false.
     */
    public boolean getTemplate(Doc item) {
        return BooleanUtils.isTrue(item.getTemplate());
    }

    /**
     * Loads only the doc's contractor, through a view holding just the contractor reference in its
     * inn-only view, inside a transaction run by execute. Returns null when no doc has this id or
     * the doc has no contractor.
     */
    public Contractor findContractorByDoc(final UUID docId) {
        return persistence.getTransaction().execute(new Transaction.Callable<Contractor>() {
            @Override
            public Contractor call(EntityManager em) {
                Doc reloaded = em.createQuery("select d from df$Doc d where d.id = :docId", Doc.class).setParameter("docId", docId)
                        .setView(new View(Doc.class).addProperty("contractor", metadata.getViewRepository().getView(Contractor.class, "inn-only")).setLoadPartialEntities(true))
                        .getFirstResult();
                if (reloaded != null) {
                    return reloaded.getContractor();
                }
                return null;
            }
        });
    }
}
