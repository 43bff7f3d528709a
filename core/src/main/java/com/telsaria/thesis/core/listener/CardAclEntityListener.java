/*
 * Propagates access rights granted by a CardAcl. Before commit, a created or updated ACL that has
 * both a card and a user is extended through CardSecurityAPI to the card's parent card and, for a
 * package, to its documents. The inherited beforeCommit is re-declared here to bind it to the
 * transaction's BEFORE_COMMIT phase. It loads the ACL with the cardacl-edit view and dispatches to
 * the insert hook. Deleting an ACL removes every child access derived from its id; this is done in
 * the before-delete listener because DELETED events are not handled here.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.app.events.AttributeChanges;
import com.telsaria.cuba.core.app.events.EntityChangedEvent;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityAPI;
import com.telsaria.thesis.core.app.PackageDocService;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Card;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

@Component("thesis_CardAclEntityListener")
public class CardAclEntityListener extends AbstractTrBeforeCommitEventEntityListener<CardAcl, UUID>
        implements BeforeDeleteEntityListener<CardAcl> {

    @Inject
    protected CardSecurityAPI cardSecurityAPI;

    @Inject
    protected PackageDocService packageDocService;

    @Override
    public void onBeforeDelete(CardAcl entity, EntityManager entityManager) {
        deleteParentAccess(entity.getId());
    }

    @Override
    protected void onBeforeCommitEntityInsert(CardAcl entity) {
        Card card = entity.getCard();

        if (card != null && entity.getUser() != null) {
            // Parent access requires all of the following: the ACL flag, parentCardAccess equal to
            // true (null counts as false through BooleanUtils.isTrue), and a parent card returned
            // by TsPersistenceHelper.getIfAccessible.
            if (entity.isApplicableParentCardAccess() && BooleanUtils.isTrue(card.getParentCardAccess()) &&
                    TsPersistenceHelper.getIfAccessible(card, "parentCard") != null) {
                permittedParentAccess(entity, card.getParentCard(), entity.getUser());
            }

            if (card instanceof PackageDoc && entity.isApplicablePackageDocAccess()) {
                PackageDoc packageDoc = (PackageDoc) card;
                // The documents are loaded with the card-acl-process view. A package with no
                // documents grants nothing.
                List<Doc> docs = packageDocService.getDocumentsByPackageDoc(packageDoc.getId(), "card-acl-process");
                if (docs.size() > 0) {
                    permittedPackageAccess(entity, docs, entity.getUser());
                }
            }

        }
    }

    @Override
    protected void onBeforeCommitEntityUpdate(CardAcl entity, AttributeChanges attributeChanges) {
        // An update is treated exactly like an insert, so rights are granted again from the ACL's
        // current state. Nothing granted earlier is revoked on this path.
        onBeforeCommitEntityInsert(entity);
    }

    protected void permittedParentAccess(CardAcl baseCardAcl, Card parentCard, User user) {
        cardSecurityAPI.permitParentCardAccess(baseCardAcl, parentCard, user);
    }

    protected void permittedPackageAccess(CardAcl packageCardAcl, Collection<? extends Card> docCards, User user) {
        cardSecurityAPI.permitPackageDocAccess(packageCardAcl, docCards, user);
    }

    protected void deleteParentAccess(UUID baseCardAclId) {
        cardSecurityAPI.deleteAllChildAccess(baseCardAclId);
    }

    @Override
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void beforeCommit(EntityChangedEvent<CardAcl, UUID> event) {
        super.beforeCommit(event);
    }

    @Override
    protected String getBeforeCommitViewName() {
        // This is the view the base loadEntity uses to reload the ACL before the insert or update
        // hook runs.
        return "cardacl-edit";
    }

    @Override
    protected List<EntityChangedEvent.Type> getBeforeCommitProcessedChangeTypes() {
        // DELETED is left out, so the base delete hook never runs and deletion is handled only by
        // onBeforeDelete.
        return Arrays.asList(
                EntityChangedEvent.Type.CREATED,
                EntityChangedEvent.Type.UPDATED
        );
    }
}
