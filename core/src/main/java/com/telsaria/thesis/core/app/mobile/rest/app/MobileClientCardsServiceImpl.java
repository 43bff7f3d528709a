/*
 * Serves the mobile REST card operations: creating cards (optionally as sub-cards of a
 * resolution), loading single cards or batches under security constraints, building an initial
 * unsaved card, toggling and listing the current user's important cards, and turning full-text
 * search hits into card results. Most read paths first find a card by base type, check through the
 * metadata manager that its type may be unloaded, and then re-query by the concrete entity so that
 * security constraints apply. Loaded cards are turned into client payloads by the payload manager.
 * User-facing errors are raised as typed exceptions whose messages are read from this class's
 * message pack.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.PersistenceSecurity;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.fts.global.HitInfo;
import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.app.CardWorker;
import com.telsaria.thesis.core.app.ResolutionWorker;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientCardsService;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardCreatorManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardSignDataPayloadManager;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.CardCreator;
import com.telsaria.thesis.core.app.mobile.rest.app.card.roles.CardRolesManager;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.CardMobileClientMetadataCache;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSearchResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSignDataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardsLoadResponse;
import com.telsaria.thesis.core.app.mobile.rest.exception.BadRequestException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardSignDataException;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotAccessibleException;
import com.telsaria.thesis.core.app.mobile.rest.exception.EntityNotFoundException;
import com.telsaria.thesis.core.app.mobile.rest.exception.UnsupportedCardTypeException;
import com.telsaria.thesis.core.app.subcard.CreateSubCardWorker;
import com.telsaria.thesis.core.entity.CardUserInfo;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_mobileClientCardsService")
public class MobileClientCardsServiceImpl implements MobileClientCardsService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected CardPayloadManager cardPayloadManager;

    @Inject
    protected CardCreatorManager cardCreatorManager;

    @Inject
    protected CardSignDataPayloadManager cardSignDataPayloadManager;

    @Inject
    protected PersistenceSecurity persistenceSecurity;

    @Inject
    protected MobileClientMetadataManager metadataManager;

    @Inject
    protected CardMobileClientMetadataCache cardMobileClientMetadataCache;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected CardRolesManager cardRolesManager;

    @Inject
    protected CardWorker cardWorker;

    @Inject
    protected CreateSubCardWorker createSubCardWorker;

    @Inject
    protected ResolutionWorker resolutionWorker;

    @Inject
    protected MobileClientCardsManager mobileClientCardsManager;

    /**
     * Logger used for the parent-card warning, card access failures and search result errors.
     */
    protected Log log = LogFactory.getLog(MobileClientCardsServiceImpl.class);

    /**
     * Selects cards for which the given user has a card user info flagged important and not
     * soft-deleted.
     */
    public static final String IMPORTANT_CARDS_QUERY = "select ca from wf$Card ca where ca.id in (select cui.card.id from wf$CardUserInfo cui where cui.user.id = :userId and cui.important = TRUE and cui.deleteTs is null)";

    @Override
    public CardPayload createCard(CardMobileClientMetadata cardMobileClientMetadata, @Nullable UUID cardId, UUID kindId, Map<String, Object> properties, UUID parentCardId,
                                  UUID assignmentId) throws CardCreationException {
        // The creator is chosen from the client metadata. A null creator makes the lambda return
        // null, which is then reported as an unknown card type with status 400.
        Card card = persistence.getTransaction().execute(em -> {
            CardCreator creator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);

            if (creator != null) {
                return creator.createCard(cardMobileClientMetadata, cardId, kindId, properties);
            }

            return null;
        });
        if (card == null) {
            throw new CardCreationException(getMsg("Exception.cardTypeNotFoundMsg"), 400);
        }
        // Sub-card linking happens after the creating transaction, and the returned payload is
        // reloaded through the security-checked load path.
        processSubCardInfo(card, parentCardId, assignmentId);
        return loadCardPayload(card.getId());
    }

    /**
     * If parentCardId and assignmentId are specified, links the card to the parent card, creates an assignment
     * on the parent card and optionally a ResolutionWaitingComplete
     *
     * @param card         new card
     * @param parentCardId Parent card id
     * @param assignmentId resolution assignment id
     */
    protected void processSubCardInfo(Card card, UUID parentCardId, UUID assignmentId) {
        // Both ids are required; if either is missing the card stays a standalone card.
        if (parentCardId == null || assignmentId == null) {
            return;
        }

        // A missing parent card only logs a warning, so the new card already created is kept
        // without any link or assignment.
        Card parentCard = persistence.getTransaction().execute((Transaction.Callable<Card>) em -> em.find(Card.class, parentCardId, "browse"));

        if (parentCard == null) {
            log.warn("Specified parent card not found");
            return;
        }
        // An existing parent link on the card is left as it is; only an unset parent is filled in
        // and merged.
        if (card.getParentCard() == null) {
            persistence.getTransaction().execute((Transaction.Runnable) em -> {
                card.setParentCard(parentCard);
                em.merge(card);
            });
        }
        String assignmentName;
        String comment = card.getDescription();
        // For tasks, the sub-card worker supplies both the name and an extra comment. The comment
        // is appended to the card description, with a null description treated as empty, e.g. null
        // + "X" gives "X".
        if (card instanceof Task) {
            Map<String, String> data = createSubCardWorker.createAssignmentName(card, parentCard, null, null);
            assignmentName = data.get("name");
            comment = (comment != null ? comment : "") + data.get("comment");
        } else {
            assignmentName = getAssignmentName(card);
        }
        Assignment assignment = createSubCardWorker.createAssignment(parentCard, assignmentName, comment);
        createSubCardInfo(parentCard, card, assignmentId, assignment);
    }

    /**
     * Only contracts get their own message key; every other card type uses the generic document
     * key.
     */
    protected String getAssignmentName(Card card) {
        String assignmentName;
        if (card instanceof Contract) {
            assignmentName = messages.getMessage(getClass(), "SubCard.Contract.Create");
        } else {
            assignmentName = messages.getMessage(getClass(), "SubCard.Doc.Create");
        }
        return assignmentName;
    }

    /**
     * A resolution waiting-complete is created only when the parent's current active assignment is
     * exactly the one the client named. If the client passes any other id, or the parent has no
     * active assignment, the new assignment is kept and nothing more happens.
     */
    protected void createSubCardInfo(Card parentCard, Card subCard, UUID resolutionAssignmentId, Assignment assignment) {
        Assignment activeAssignment = cardWorker.findActiveAssignment(parentCard);
        if (activeAssignment != null && activeAssignment.getId().equals(resolutionAssignmentId)) {
            resolutionWorker.createResolutionWaitingComplete(parentCard, activeAssignment, assignment, subCard);
        }
    }


    @Override
    public Card loadCard(UUID cardId) {
        // A null id or an unknown card both end in the not-found exception.
        return persistence.getTransaction().execute(em -> {
            Card card = null;
            if (cardId != null) {
                card = em.find(Card.class, cardId);
            }

            if (card == null) {
                throw new EntityNotFoundException(getMsg("EntityNotFoundException.cardNotFound"));
            }

            // The first find does not apply row-level constraints. Re-querying through the
            // concrete entity name with constraints applied is what decides access, and an empty
            // result or a failed query both become access denied.
            if (metadataManager.isCardAvailableToUnload(card)) {
                TypedQuery<Card> query = em.createQuery(String.format("select c from %s c where c.id = :id", card.getMetaClass().getName()), Card.class);
                persistenceSecurity.applyConstraints(query);

                query.setParameter("id", card.getId());

                try {
                    card = query.getFirstResult();
                } catch (Exception e) {
                    log.error("Error while loading card " + card.getId(), e);
                    card = null;
                }

                if (card == null) {
                    throw new EntityNotAccessibleException(getMsg("EntityNotAccessibleException.accessDenied"));
                }

                return card;
            } else {
                throw new UnsupportedCardTypeException(getMsg("UnsupportedCardTypeException.cardIsNotAvailableToUnload"));
            }
        });
    }

    @Override
    public CardPayload loadCardPayload(UUID cardId) {
        // Throws the same not-found, access-denied or unsupported-type exceptions as loadCard, and
        // converts the single card with the flag set to true.
        Card card = loadCard(cardId);

        return cardPayloadManager.convertToCardPayload(Lists.newArrayList(card), true).get(0);
    }

    @Override
    public CardsLoadResponse loadCardPayloads(List<UUID> cardIds) {
        List<CardPayload> cardPayloads = Lists.newArrayList();
        List<UUID> notFound = Lists.newArrayList();

        // Cards that are missing, hidden or of an unsupported type all end up in notFound. For
        // example, ids [a, b, c] with available cards [a, c] give notFound [b]. A requested id
        // repeated and missing appears in notFound as many times as it was requested.
        if (CollectionUtils.isNotEmpty(cardIds)) {
            List<Card> availableCards = mobileClientCardsManager.loadAvailableCardsByIds(cardIds);
            cardPayloads = cardPayloadManager.convertToCardPayload(availableCards, true);

            List<UUID> availableCardIds = transformToIdsCollection(availableCards);
            notFound = Lists.newArrayList(cardIds);
            notFound = notFound.stream()
                    .filter(id -> !availableCardIds.contains(id))
                    .collect(Collectors.toList());
        }

        return new CardsLoadResponse()
                .setCards(cardPayloads)
                .setNotFound(notFound);
    }

    /**
     * Returns ids in the order of the given collection and an empty list for null or empty input.
     */
    protected List<UUID> transformToIdsCollection(Collection<Card> cards) {
        if (CollectionUtils.isEmpty(cards)) {
            return Lists.newArrayList();
        }

        return cards.stream()
                .map(BaseUuidEntity::getId)
                .collect(Collectors.toList());
    }

    @Override
    public CardSignDataPayload loadCardSignDataPayload(UUID cardId, @Nullable String algorithmValue) throws CardSignDataException {
        return cardSignDataPayloadManager.getSignDataPayload(cardId, algorithmValue);
    }

    @Override
    public CardPayload createCard(CardMobileClientMetadata cardMobileClientMetadata, @Nullable UUID cardId, UUID kindId, Map<String, Object> properties) throws CardCreationException {
        Card card = persistence.getTransaction().execute(em -> {
            CardCreator creator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);

            if (creator != null) {
                return creator.createCard(cardMobileClientMetadata, cardId, kindId, properties);
            }

            return null;
        });
        if (card == null) {
            throw new CardCreationException(getMsg("Exception.cardTypeNotFoundMsg"), 400);
        }

        return loadCardPayload(card.getId());
    }

    @Override
    public CardPayload getCardInitialState(UUID typeId, UUID kindId) {
        // An unknown type id is reported as a card-creation error with status 400 before any
        // entity is built.
        CardMobileClientMetadata cardMobileClientMetadata = loadCardMobileClientMetadata(typeId);

        if (cardMobileClientMetadata == null) {
            throw new CardCreationException(getMsg("Exception.cardTypeNotFoundMsg"), 400);
        }

        // getClassNN fails if the metadata names an entity the model does not know.
        MetaClass metaClass = metadata.getClassNN(cardMobileClientMetadata.getEntityName());

        Card card = metadata.create(metaClass);

        CardCreator creator = cardCreatorManager.getCardCreator(cardMobileClientMetadata);
        if (creator != null) {
            // The transaction only gives the creator a persistence context while it initializes
            // the card. It is ended in finally and not committed here, and the card is converted
            // with the flag set to false.
            Transaction tx = persistence.createTransaction();
            try {
                creator.initializeNewCard(card, kindId);
            } finally {
                tx.end();
            }
        }

        return cardPayloadManager.convertToCardPayload(Lists.newArrayList(card), false).get(0);
    }

    @Override
    public CardMobileClientMetadata loadCardMobileClientMetadata(UUID typeId) {
        return NewTx.find(CardMobileClientMetadata.class, typeId);
    }

    @Override
    public boolean setImportant(UUID cardId, boolean important) {
        // One card user info per card and current or substituted user is looked up and reused if
        // it exists.
        return persistence.getTransaction().execute(em -> {
            TypedQuery<CardUserInfo> cardUserInfoQuery = em.createQuery("select cu from wf$CardUserInfo cu where cu.card.id = :cardId and cu.user.id = :userId", CardUserInfo.class);
            cardUserInfoQuery.setParameter("cardId", cardId);
            cardUserInfoQuery.setParameter("userId", userSessionSource.currentOrSubstitutedUserId());

            CardUserInfo cardUserInfo = cardUserInfoQuery.getFirstResult();
            if (cardUserInfo == null) {
                cardUserInfo = metadata.create(CardUserInfo.class);

                // Returns false when neither a card user info nor the card exists. The card user
                // info created just before is then dropped without being persisted.
                Card card = em.find(Card.class, cardId);
                if (card == null) {
                    return false;
                }

                cardUserInfo.setCard(card);
                cardUserInfo.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            }

            cardUserInfo.setImportant(important);

            // Only a new record needs persist; an existing managed record picks up the changed
            // flag within the same transaction.
            if (PersistenceHelper.isNew(cardUserInfo)) {
                em.persist(cardUserInfo);
            }

            return true;
        });

    }

    @Override
    public List<CardPayload> loadImportantCards() {
        return persistence.getTransaction().execute(em -> {
            TypedQuery<Card> cardsQuery = em.createQuery(IMPORTANT_CARDS_QUERY, Card.class);
            cardsQuery.setParameter("userId", userSessionSource.currentOrSubstitutedUserId());

            List<Card> cards = cardsQuery.getResultList();

            if (CollectionUtils.isEmpty(cards)) {
                return Lists.newArrayList();
            }

            // Important cards whose type may not be unloaded are dropped after the query, so the
            // list can be shorter than the set of flagged cards.
            cards = cards.stream()
                    .filter(card -> metadataManager.isCardAvailableToUnload(card))
                    .collect(Collectors.toList());

            // Each card gets a fresh card user info marked important before conversion. This
            // relies on every remaining card being a TsCard, otherwise the cast fails.
            for (Card card : cards) {
                CardUserInfo cardUserInfo = metadata.create(CardUserInfo.class);
                cardUserInfo.setCard(card);
                cardUserInfo.setUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
                cardUserInfo.setImportant(true);

                ((TsCard) card).setCardUserInfo(cardUserInfo);
            }

            return cardPayloadManager.convertToCardPayload(cards, false);
        });
    }

    @Override
    public List<String> getCardEntitiesForSearch() {
        // Standard types that are available come first in their fixed order, followed by the other
        // available types in cache order. For example, available [x$Doc, df$Contract, tm$Task]
        // gives [tm$Task, df$Contract, x$Doc], and unavailable standard names are removed by
        // retainAll.
        Set<String> entityNamesInSearchOrder = Sets.newLinkedHashSet();
        entityNamesInSearchOrder.addAll(getStandardCardEntityNamesInSearchOrder());

        List<String> allAvailableEntityNames = cardMobileClientMetadataCache.getAllAvailableEntityNames();
        entityNamesInSearchOrder.retainAll(allAvailableEntityNames);
        entityNamesInSearchOrder.addAll(allAvailableEntityNames);

        return Lists.newArrayList(entityNamesInSearchOrder);
    }

    protected List<String> getStandardCardEntityNamesInSearchOrder() {
        return Lists.newArrayList("tm$Task", "df$SimpleDoc", "df$Contract", "df$MeetingDoc");
    }

    @Override
    public List<CardSearchResult> createCardSearchResults(Collection<SearchResultEntry> searchResultEntries) {
        List<CardSearchResult> results = Lists.newArrayList();

        if (CollectionUtils.isEmpty(searchResultEntries)) {
            return results;
        }

        Transaction tx = persistence.getTransaction();
        try {
            // The multimap collects hits per entity id in arrival order, and its set semantics
            // drop exactly repeated hits for the same id.
            LinkedHashMultimap<UUID, HitInfo> hitInfoById = LinkedHashMultimap.create();
            for (SearchResultEntry searchResultEntry : searchResultEntries) {
                UUID id = (UUID) searchResultEntry.getEntityInfo().getId();
                hitInfoById.putAll(id, searchResultEntry.getHitInfos());
            }
            // One query loads every hit card by base type. It is not constrained here, so only ids
            // with no card row are skipped.
            List<Card> cards = persistence.getEntityManager()
                    .createQuery("select c from wf$Card c where c.id in :cardIds", Card.class)
                    .setParameter("cardIds", Lists.newArrayList(hitInfoById.keySet()))
                    .getResultList();
            if (CollectionUtils.isNotEmpty(cards)) {
                List<CardPayload> payloads = cardPayloadManager.convertToCardPayload(cards, true);
                // uniqueIndex rejects duplicate keys, so a null element gets a random key and
                // cannot collide with another null. Card ids from the query are already unique.
                Map<UUID, Card> cardsById = Maps.uniqueIndex(cards,
                        input -> input == null ? UUID.randomUUID() : input.getId());
                Map<UUID, CardPayload> payloadsById = Maps.uniqueIndex(payloads,
                        input -> input == null ? UUID.randomUUID() : input.getId());

                // Iterating the original entries keeps the search ranking order. An id that occurs
                // in several entries yields one result per entry, each carrying all of that id's
                // hits.
                for (SearchResultEntry searchResultEntry : searchResultEntries) {
                    UUID id = (UUID) searchResultEntry.getEntityInfo().getId();
                    Card card = cardsById.get(id);
                    if (card != null) {
                        CardSearchResult cardSearchResult = new CardSearchResult();
                        cardSearchResult.setCard(payloadsById.get(id));

                        CardSearchResult.CardSearchHitInfo cardSearchHitInfo = new CardSearchResult.CardSearchHitInfo();
                        // The reported entity name is the current-or-original meta class of the
                        // card, as resolved by ExtendedEntitiesUtils.
                        MetaClass metaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(card.getMetaClass());
                        cardSearchHitInfo.setEntityName(metaClass.getName());

                        Set<HitInfo> hitInfos = hitInfoById.get(id);
                        for (HitInfo hitInfo : hitInfos) {
                            // Hits are keyed by field name, so a later hit on the same field
                            // replaces the highlighted text of an earlier one.
                            cardSearchHitInfo.getHits().put(hitInfo.getFieldName(), hitInfo.getHighlightedText());
                        }
                        cardSearchResult.setHits(cardSearchHitInfo);
                        results.add(cardSearchResult);
                    }
                }
            }
            tx.commit();
        } catch (Exception e) {
            log.error("Exception while calculating card search results");
            log.error(ExceptionUtils.getStackTrace(e));
        } finally {
            tx.end();
        }
        return results;
    }


    @Override
    public List<CardRole> loadDefaultCardRoles(UUID cardId, UUID procId) {
        // The card must pass loadCard's access checks first. The process is then loaded with the
        // edit view in its own transaction, and a missing process is a bad request.
        Card card = loadCard(cardId);
        Proc proc = NewTx.find(Proc.class, procId, "edit");
        if (proc == null) {
            throw new BadRequestException(getMsg("processNotFound"));
        }
        return cardRolesManager.getDefaultCardRoles(card, proc);
    }

    /**
     * Every user-facing message key is resolved against this class's message pack.
     */
    protected String getMsg(String key) {
        return messages.getMessage(MobileClientCardsServiceImpl.class, key);
    }
}
