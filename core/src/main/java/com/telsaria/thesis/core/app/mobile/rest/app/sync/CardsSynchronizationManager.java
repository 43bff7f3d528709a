/*
 * Works out, for one mobile sync request, which cards the client must fetch, which to drop as
 * deleted, and which it holds but can no longer see. This is done separately for each folder, for
 * the user's important cards, and for unattached cards. A card counts as changed when the mobile
 * update log has an entry for it after the client's last change date. The steps share a per-thread
 * list of card ids already queued for sending, so their order matters: folders fill the list, the
 * important-cards step skips ids in it, and the unattached step removes them from its input. A
 * failure is logged, and the partly filled response is still returned.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.folder.AppFolderManager;
import com.telsaria.thesis.core.app.mobile.rest.app.MobileClientCardsManager;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsDifference;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncResponse;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.FolderCardsDifference;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.UnattachedCardsDifference;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(CardsSynchronizationManager.NAME)
public class CardsSynchronizationManager {
    public static final String NAME = "thesis_cardsSynchronizationManager";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected AppFolderManager appFolderManager;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected MobileClientCardsManager mobileClientCardsManager;

    protected Log log = LogFactory.getLog(CardsSynchronizationManager.class);
    /**
     * Replaced with an empty list at the start and end of each sync rather than removed. On a
     * thread that never ran a sync, get() returns null, which calculateUpdatedAndNewCards
     * tolerates.
     */
    protected ThreadLocal<List<UUID>> alreadySentInUpdateListCardsHolder = new ThreadLocal<>();

    /**
     * The transaction is ended in finally whether or not a step failed, and no commit is made
     * here. If, for example, the important-cards query throws, the response keeps the folder
     * differences already added, and its important and unattached parts stay unset.
     */
    public CardsSyncResponse synchronizeCardsWithMobileClient(CardsSyncRequest request) {
        CardsSyncResponse response = new CardsSyncResponse();
        Transaction tx = persistence.getTransaction();
        try {
            alreadySentInUpdateListCardsHolder.set(Lists.newArrayList());

            Date lastChangeDate = request.getLastChangeDate();

            Map<UUID, List<UUID>> cardIdsInMobileClientFolder = request.getCardIdsInMobileClientFolder();
            for (UUID folderId : cardIdsInMobileClientFolder.keySet()) {
                FolderCardsDifference difference = calculateFolderCardsDifference(folderId, lastChangeDate, cardIdsInMobileClientFolder.get(folderId));
                difference.setFolderId(folderId);
                response.getFolderCardsDifferences().add(difference);
            }

            CardsDifference importantCardsDifference = calculateImportantCardsDifference(lastChangeDate, request.getImportantCardIds());
            response.setImportantCardsDifference(importantCardsDifference);

            UnattachedCardsDifference unattachedCardsDifference = calculateUnattachedCardsDifference(lastChangeDate, request.getUnattachedCardIds());
            response.setUnattachedCardsDifference(unattachedCardsDifference);
        } catch (Exception e) {
            log.error("Exception during card changes calculation");
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
            alreadySentInUpdateListCardsHolder.set(Lists.newArrayList());
        }

        return response;
    }

    /**
     * Folder cards are not skipped when another folder already queued them, so a card in two
     * folders is listed in both; its id is still recorded for later steps. Missing and removed
     * cards are worked out even for an empty folder, where every client id in it is checked.
     */
    protected FolderCardsDifference calculateFolderCardsDifference(UUID folderId, Date lastChangeDate, Collection<UUID> cardIdsInMobileClientFolder) {
        FolderCardsDifference difference = new FolderCardsDifference();

        Collection<Card> cards = appFolderManager.collectCardsFromFolderForMobileClient(folderId);
        if (CollectionUtils.isNotEmpty(cards)) {
            calculateUpdatedAndNewCards(cards, cardIdsInMobileClientFolder, lastChangeDate, difference, false);
        }
        // calculate missing / removed cards in any case, even if the folder is empty
        calculateMissingAndRemovedCards(cards, cardIdsInMobileClientFolder, difference);

        return difference;
    }

    protected CardsDifference calculateImportantCardsDifference(Date lastChangeDate, Collection<UUID> mobileClientImportantCardIds) {
        CardsDifference difference = new CardsDifference();
        Collection<Card> cards = selectImportantCards();

        if (CollectionUtils.isNotEmpty(cards)) {
            calculateUpdatedAndNewCards(cards, mobileClientImportantCardIds, lastChangeDate, difference, true);
        }
        // try to calculate missing and removed cards even if cards collection is empty
        calculateMissingAndRemovedCards(cards, mobileClientImportantCardIds, difference);
        return difference;
    }

    /**
     * Example: the client sends [A, B, C] and A was queued earlier, leaving [B, C]. The query
     * returns only B, which has a newer log entry, so B is updated and C, which did not load, is
     * removed. The input is copied before the removal so the request's collection is not altered.
     * With nothing left to check, an empty difference is returned without a query.
     */
    protected UnattachedCardsDifference calculateUnattachedCardsDifference(Date lastChangeDate, Collection<UUID> mobileClientUnattachedCardIds) {
        // collect updated cards and removed if any
        UnattachedCardsDifference difference = new UnattachedCardsDifference();

        // cards already sent to client are ignored in this method
        List<UUID> cardIdsAlreadySentToMobileClient = alreadySentInUpdateListCardsHolder.get();
        if (CollectionUtils.isNotEmpty(cardIdsAlreadySentToMobileClient)) {
            mobileClientUnattachedCardIds = Lists.newArrayList(mobileClientUnattachedCardIds);
            mobileClientUnattachedCardIds.removeAll(cardIdsAlreadySentToMobileClient);
        }

        if (CollectionUtils.isEmpty(mobileClientUnattachedCardIds)) {
            return difference;
        }

        List<Card> cards = persistence.getEntityManager()
                .createQuery("select c from wf$Card c where c.id in :cardIds", Card.class)
                .setParameter("cardIds", mobileClientUnattachedCardIds)
                .getResultList();

        Collection<UUID> cardIdsChangedAfterDate = getCardIdsChangedAfterDate(cards, lastChangeDate);
        List<UUID> updatedCardsIds = Lists.newArrayList();

        List<UUID> removedCardIds = Lists.newArrayList(mobileClientUnattachedCardIds);

        for (Card card : cards) {
            UUID cardId = card.getId();
            if (cardIdsChangedAfterDate.contains(cardId)) {
                updatedCardsIds.add(cardId);
            }

            removedCardIds.remove(cardId);
        }

        difference.getUpdatedCardIds().addAll(updatedCardsIds);
        difference.getRemovedCardIds().addAll(removedCardIds);

        return difference;
    }

    /**
     * A card the client lacks is always listed; a card it has is listed only if changed after the
     * date. Example: server {A, B, C}, client {A, B}, only B changed, gives [B, C]. Listed ids are
     * appended to the shared list, so an id may appear there more than once.
     */
    protected void calculateUpdatedAndNewCards(Collection<Card> cards, Collection<UUID> cardIdsInMobileClient, Date lastChangeDate, CardsDifference difference, boolean skipAlreadySentCards) {
        Collection<UUID> updatedCardIds = getCardIdsChangedAfterDate(cards, lastChangeDate);

        // remember which cards were sent to client
        List<UUID> cardIdsAlreadySentToMobileClient = alreadySentInUpdateListCardsHolder.get();

        List<UUID> updatedAndNewCardsIdsInFolder = Lists.newArrayList();
        for (Card card : cards) {
            UUID cardId = card.getId();
            // Skipping happens only when the caller asks for it and the per-thread list exists.
            if (cardIdsAlreadySentToMobileClient != null
                    && cardIdsAlreadySentToMobileClient.contains(cardId)
                    && skipAlreadySentCards) {
                // skip already collected cards
                continue;
            }
            if (cardIdsInMobileClient.contains(cardId)) {
                if (updatedCardIds.contains(cardId)) {
                    updatedAndNewCardsIdsInFolder.add(cardId);
                }
            } else {
                updatedAndNewCardsIdsInFolder.add(cardId);
            }
        }

        if (cardIdsAlreadySentToMobileClient != null) {
            cardIdsAlreadySentToMobileClient.addAll(updatedAndNewCardsIdsInFolder);
        }

        difference.getUpdatedAndNewCardIds().addAll(updatedAndNewCardsIdsInFolder);
    }

    /**
     * Example: client {A, B, C}, server set {A}, and B soft-deleted: B is removed and C is
     * missing. Soft deletion is switched off so the query can see deleted rows, then set back to
     * its previous state. A client id the query does not find among deleted cards is reported as
     * missing.
     */
    protected void calculateMissingAndRemovedCards(Collection<Card> cards, Collection<UUID> cardIdsInMobileClient, CardsDifference difference) {
        List<UUID> cardInFolderIds = transformToIdsCollection(cards);
        List<UUID> missingCardIds = Lists.newArrayList(cardIdsInMobileClient);
        missingCardIds.removeAll(cardInFolderIds);

        if (CollectionUtils.isNotEmpty(missingCardIds)) {
            EntityManager em = persistence.getEntityManager();
            boolean softDeletion = em.isSoftDeletion();
            em.setSoftDeletion(false);
            List<UUID> removedCardIds = em.createQuery("select c.id from wf$Card c where c.id in :ids and c.deleteTs is not null", UUID.class)
                    .setParameter("ids", missingCardIds)
                    .getResultList();
            em.setSoftDeletion(softDeletion);

            difference.getRemovedCardIds().addAll(removedCardIds);

            missingCardIds.removeAll(removedCardIds);

            difference.getMissingCardIds().addAll(missingCardIds);
        }
    }

    /**
     * Ids are cast to UUID, so only UUID-keyed entities fit. An empty or null collection gives a
     * new empty list.
     */
    protected List<UUID> transformToIdsCollection(Collection<? extends Entity> entities) {
        if (CollectionUtils.isEmpty(entities)) {
            return Lists.newArrayList();
        } else {
            return entities.stream().map(e -> (UUID) e.getId()).collect(Collectors.toList());
        }
    }

    /**
     * Selects cards that the current or substituted user flagged important in a CardUserInfo row
     * that is not deleted, then returns whatever loadAvailableCards gives back for them.
     */
    protected Collection<Card> selectImportantCards() {
        List<Card> importantCards = persistence.getEntityManager()
                .createQuery("select c from wf$Card c " +
                        "where c.id in (select cui.card.id from wf$CardUserInfo cui " +
                        "where cui.user.id = :userId and cui.important = TRUE and cui.deleteTs is null)", Card.class)
                .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                .getResultList();
        return mobileClientCardsManager.loadAvailableCards(importantCards);
    }

    /**
     * Log rows must match both the card id and the entity name, and an extended card class is
     * looked up under its original class name. Returning early on no cards avoids a query with an
     * empty IN list. The result may repeat an id that has several log rows; callers only test
     * membership.
     */
    protected Collection<UUID> getCardIdsChangedAfterDate(Collection<Card> cards, Date lastChangeDate) {
        if (CollectionUtils.isEmpty(cards)) {
            return Lists.newArrayList();
        }

        Set<String> entityNames = Sets.newHashSet();
        List<UUID> cardIds = Lists.newArrayList();

        for (Card card : cards) {
            MetaClass cardMetaClass = card.getMetaClass();
            MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(cardMetaClass);
            entityNames.add(originalMetaClass == null ? cardMetaClass.getName() : originalMetaClass.getName());
            cardIds.add(card.getId());
        }

        String queryString =
                "select ul.entityId from ts$MobileClientEntityUpdateLog ul " +
                        "where ul.entityId in :cardIds and ul.entityName in :entityNames ";
        // A null date drops the time filter, so any card with a log entry counts as changed. The
        // comparison is strict, so an entry stamped exactly at the date is not counted.
        if (lastChangeDate != null) {
            queryString += "and ul.updateTs > :lastChangeDate";
        }

        TypedQuery<UUID> query = persistence.getEntityManager()
                .createQuery(queryString, UUID.class)
                .setParameter("cardIds", cardIds)
                .setParameter("entityNames", entityNames);
        if (lastChangeDate != null) {
            query.setParameter("lastChangeDate", lastChangeDate);
        }

        return query.getResultList();
    }
}
