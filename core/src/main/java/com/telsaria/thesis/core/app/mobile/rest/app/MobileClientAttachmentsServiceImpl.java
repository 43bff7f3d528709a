/*
 * Serves the mobile client's attachment operations on workflow cards. Creation requests are stored
 * and fetched by attachment id through a manager. A new attachment is persisted with its file
 * descriptor and, when it replaces an existing one, becomes the head of that version chain.
 * Removing a head passes that role to the highest remaining version. Each older version links
 * through versionOf to the current head, the head has no link, and the main flag moves with the
 * head.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientAttachmentsService;
import com.telsaria.thesis.core.app.mobile.rest.app.attachment.AttachmentCreationRequestManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManagerFactory;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_mobileClientAttachmentsService")
public class MobileClientAttachmentsServiceImpl implements MobileClientAttachmentsService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected CardAccessManagerFactory cardAccessManagerFactory;

    @Inject
    protected WfEngineAPI wfEngineAPI;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected AttachmentCreationRequestManager attachmentCreationRequestManager;

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    protected Log log = LogFactory.getLog(MobileClientAttachmentsServiceImpl.class);

    /**
     * Delegates to the manager, which keeps the request under the attachment id so the same id
     * fetches it again.
     */
    @Override
    public void storeAttachmentCreationRequest(UUID attachmentId, AttachmentCreationRequest request) {
        attachmentCreationRequestManager.storeRequest(attachmentId, request);
    }

    @Override
    public AttachmentCreationRequest getAttachmentCreationRequest(UUID attachmentId) {
        return attachmentCreationRequestManager.getRequest(attachmentId);
    }

    /**
     * Any failing check answers false: the attachment must belong to a card, no external editing
     * session may be active for its main or last version, and the card must still exist.
     */
    @Override
    public boolean isUserCanRemoveAttachment(final CardAttachment attachment) {
        return persistence.getTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {

                if (attachment.getCard() == null) {
                    return false; // only card attachments can be removed
                }

                if (externalDocEditingService.isActiveSessionExistsForMainOrLastVersion(attachment)) {
                    return false;
                }

                // The card is loaded again by id, so access is judged on its stored state and not
                // on the instance held by the passed attachment.
                Card card = em.find(Card.class, attachment.getCard().getId());

                if (card != null) {
                    Map<String, Object> params = Maps.newHashMap();

                    // Assignments are looked up for the current user or the user being
                    // substituted; the access manager only learns whether any exist, under
                    // "hasActiveAssignment".
                    List<Assignment> userAssignments = wfEngineAPI.getUserAssignments(userSessionSource.currentOrSubstitutedUserId(), card);
                    boolean hasActiveAssignment = !CollectionUtils.isEmpty(userAssignments);

                    params.put("hasActiveAssignment", hasActiveAssignment);

                    CardAccessManager<Card> cardAccessManager = cardAccessManagerFactory.getCardAccessManager(card, params);
                    return cardAccessManager.isCardAttachmentsEditable() && cardAccessManager.isAttachmentEditable(attachment);
                }

                return false;
            }
        });
    }

    /**
     * The attachment takes the id given in the request. An existing file descriptor is reused;
     * otherwise the passed one is persisted. Exceptions are logged and not rethrown, and null is
     * returned in that case.
     */
    @Override
    public ThesisCardAttachment persistAttachmentAndFileDescriptor(AttachmentCreationRequest request, FileDescriptor fileDescriptor) {
        ThesisCardAttachment addedAttachment = null;
        // A new transaction is opened here; the entity manager below and the helpers
        // loadAttachmentType and updateOriginalAttachmentVersion all use it through
        // persistence.getEntityManager().
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            addedAttachment = metadata.create(ThesisCardAttachment.class);
            // The attachment keeps the id carried by the request instead of a newly generated one.
            addedAttachment.setId(request.getAttachmentId());
            addedAttachment.setCard(request.getCard());
            addedAttachment.setName(request.getName());
            addedAttachment.setComment(request.getComment());
            addedAttachment.setAttachType(loadAttachmentType(request.getAttachmentType()));
            em.persist(addedAttachment);

            // A descriptor already stored under the same id is linked as found; otherwise the
            // passed descriptor is persisted along with the attachment.
            FileDescriptor reloadedDescriptor = em.find(FileDescriptor.class, fileDescriptor.getId());
            if (reloadedDescriptor == null) {
                addedAttachment.setFile(fileDescriptor);
                em.persist(fileDescriptor);
            } else {
                addedAttachment.setFile(reloadedDescriptor);
            }

            // This can throw when an online-editing session exists for the replaced attachment;
            // the catch below then turns that into a null result, and commit is never reached.
            updateOriginalAttachmentVersion(addedAttachment, request.getOriginalAttachmentId());

            tx.commit();
        } catch (Exception e) {
            log.error("Exception during file upload", e);
            addedAttachment = null;
        } finally {
            // Ends the transaction in every case; if commit was not reached, none of the changes
            // above are kept.
            tx.end();
        }
        return addedAttachment;
    }

    @Override
    public void removeAttachment(final CardAttachment cardAttachment) {
        persistence.getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {

                CardAttachment reloadedAttachment = em.reload(cardAttachment);
                if (reloadedAttachment == null)
                    return;

                // Must run before the removal, so that no older version is left pointing at the
                // deleted row.
                migrateToNewLastVersion(reloadedAttachment);
                em.remove(reloadedAttachment);
            }
        });
    }

    /**
     * Example: removing head H, whose older versions v1, v2 and v3 point to it, makes v3 (the
     * highest versionNum) the new head with no link and points v1 and v2 at v3. It uses the
     * caller's transaction for its entity manager.
     */
    protected void migrateToNewLastVersion(CardAttachment reloadedAttachment) {
        EntityManager em = persistence.getEntityManager();
        List<CardAttachment> versions = em.createQuery("select c from ts$CardAttachment c where c.versionOf.id = :versionOf order by c.versionNum desc", CardAttachment.class)
                .setParameter("versionOf", reloadedAttachment.getId())
                .getResultList();

        if (CollectionUtils.isNotEmpty(versions)) {
            CardAttachment newVersionOf = versions.get(0);
            newVersionOf.setVersionOf(null);

            for (CardAttachment version : versions) {
                if (!version.equals(newVersionOf)) {
                    version.setVersionOf(newVersionOf);
                }
            }
        }
    }

    @Override
    public void updateOriginalAttachmentVersion(ThesisCardAttachment addedAttachment, UUID originalAttachmentId) {
        if (originalAttachmentId == null)
            return;

        EntityManager em = persistence.getEntityManager();
        Card card = addedAttachment.getCard();
        card = em.find(card.getClass(), card.getId());

        if (card != null) {
            List<ThesisCardAttachment> attachments = (List) card.getAttachments();
            ThesisCardAttachment originalAttachment = findAttachmentById(attachments, originalAttachmentId);

            if (originalAttachment != null) {
                // Throws instead of re-linking versions while such a session exists.
                if (externalDocEditingService.isActiveSessionExistsForMainOrLastVersion(originalAttachment)) {
                    throw new UnsupportedOperationException("Unable to execute action - active online-editing session exists for current attachment!");
                }

                updateAttachmentsToNewVersion(attachments, originalAttachment, addedAttachment);
            }
        }
    }

    /**
     * The original may be any version: its versionOf leads to the head, or it is the head itself
     * when it has no link. Example: head H with versionNum 3 and older O1 and O2 linked to H;
     * adding N links H, O1 and O2 to N, gives N versionNum 4, and moves a main flag found on any
     * of them to N.
     */
    protected void updateAttachmentsToNewVersion(List<ThesisCardAttachment> attachments, ThesisCardAttachment originalAttachment, ThesisCardAttachment addedAttachment) {
        // get last version attachment or original attachment if card has just only one version
        CardAttachment lastVersion = originalAttachment.getVersionOf();
        if (lastVersion == null) {
            lastVersion = originalAttachment;
        }

        lastVersion.setVersionOf(addedAttachment); // setup "version_of" reference to new attached doc

        // update all existing attachment for new version
        boolean hasMainAttachment = false;
        for (ThesisCardAttachment attachment : attachments) {
            // Matches the old head and every version linked to it; the head was already re-linked
            // above, so only the first test finds it.
            if (lastVersion.equals(attachment) || lastVersion.equals(attachment.getVersionOf())) {
                attachment.setVersionOf(addedAttachment);
                // The main flag moves from the old head or any re-linked version to the new
                // attachment.
                if (BooleanUtils.isTrue(attachment.getMain())) {
                    hasMainAttachment = true;
                    attachment.setMain(false);
                }
            }
        }

        // A head without a number counts as version 0, so the new attachment becomes version 1.
        int versionNum = lastVersion.getVersionNum() == null ? 1 : lastVersion.getVersionNum() + 1;
        addedAttachment.setVersionNum(versionNum);// setup version number to the new document

        if (hasMainAttachment) {
            addedAttachment.setMain(true);
        }
    }

    /**
     * Returns the first attachment whose id equals the given one, or null; the id must not be
     * null, which the caller's early return guarantees.
     */
    protected ThesisCardAttachment findAttachmentById(List<ThesisCardAttachment> attachments, final UUID originalAttachmentId) {
        return Iterables.tryFind(attachments, new Predicate<CardAttachment>() {
            @Override
            public boolean apply(CardAttachment attachment) {
                return originalAttachmentId.equals(attachment.getId());
            }
        }).orNull();
    }

    protected AttachmentType loadAttachmentType(UUID attachTypeId) {
        EntityManager em = persistence.getEntityManager();
        AttachmentType attachmentType = em.createQuery("select at from wf$AttachmentType at where at.id = :attachmentTypeId", AttachmentType.class)
                .setParameter("attachmentTypeId", attachTypeId)
                .getFirstResult();
        // When the id matches no type, the type flagged as default is used; if there is none, null
        // is returned and the attachment gets no type.
        if (attachmentType == null) {
            attachmentType = em.createQuery("select at from wf$AttachmentType at where at.isDefault = true", AttachmentType.class).getFirstResult();
        }
        return attachmentType;
    }
}
