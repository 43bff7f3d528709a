/*
 * Grants, copies, moves and deletes card access entries (CardAcl) and turns newly granted entries
 * into SecurityItem records that say who granted them and when. Each public operation opens a
 * transaction from Persistence and hands the entry work to CardAclManagerAPI. It then commits and
 * ends the transaction in a finally block, so an exception before commit ends it uncommitted and
 * propagates. The permitUser overloads lead into two six-argument versions, one for a single card
 * and one for a collection. Those resolve the session user's formatted name and build one
 * SecurityItem per created entry. The parent-card, package-document and security-access helpers
 * pass the fixed codes 5, 15 and 4.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;
import com.telsaria.workflow.core.entity.Card;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.util.Assert;

public class CardSecurityWorker implements CardSecurityAPI {

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Messages messages;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FormatTools formatTools;

    @Inject
    protected CardAclManagerAPI cardAclAPI;

    /**
     * Defaults useTemplateAcl to false; the next overload then defaults autocommit to true.
     */
    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Card card, User user, int code) {
        return permitUser(baseCardAcl, card, user, code, false);
    }

    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Card card, User user, int code, boolean useTemplateAcl) {
        return permitUser(baseCardAcl, card, user, code, useTemplateAcl, true);
    }

    /**
     * Collection form of the defaults above: useTemplateAcl false, then autocommit true.
     */
    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Collection<? extends Card> cards, User user,
                                         int code) {
        return permitUser(baseCardAcl, cards, user, code, false);
    }

    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Collection<? extends Card> cards, User user,
                                         int code, boolean useTemplateAcl) {
        return permitUser(baseCardAcl, cards, user, code, useTemplateAcl, true);
    }

    /**
     * Card and user must be non-null, while baseCardAcl may be null. The creator name is computed
     * once from the session user and locale, so every returned item shares it. Items follow the
     * order of the entries returned by createCardAcl, one item per entry.
     */
    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Card card, User user, int code,
                                         boolean useTemplateAcl, boolean autocommit) {
        Assert.notNull(card, "Card cannot be null");
        Assert.notNull(user, "User cannot be null");

        List<SecurityItem> securityItems;
        Transaction tx = persistence.getTransaction();
        try {
            UserSession session = userSessionSource.getUserSession();
            User creator = session.getUser();
            String creatorName = formatTools.formatOfficial(creator, session.getLocale());

            List<CardAcl> cardAcls = cardAclAPI.createCardAcl(baseCardAcl, card, user, code, useTemplateAcl, autocommit);
            securityItems = createSecurityItems(cardAcls, creatorName);
            // Commit must come before end in the finally block; if createCardAcl or item building
            // throws, end runs without a commit.
            tx.commit();
        } finally {
            tx.end();
        }
        return securityItems;
    }

    /**
     * The description is the entry's type description, then the separator, a space and the
     * localized "modifiableDescription" message filled with the creator name and the current
     * timestamp. For example, with a null separator and a type description T, the text is T + ": "
     * + message.
     */
    protected SecurityItem createSecurityItem(CardAcl cardAcl, String creatorName, @Nullable String descriptionSeparator) {
        String usedDescriptionSeparator = descriptionSeparator != null ? descriptionSeparator : ":";
        SecurityItem item = metadata.create(SecurityItem.class);

        // The item's user is the user the entry was granted to, not the creator.
        item.setUser(cardAcl.getUser());
        item.setCardAcl(cardAcl);
        item.setDescription(cardAcl.getCardAclTypeDescription() + usedDescriptionSeparator + " "
                + messages.formatMessage(getClass(), "modifiableDescription",
                creatorName, timeSource.currentTimestamp()));
        return item;
    }

    protected SecurityItem createSecurityItem(CardAcl cardAcl, String creatorName) {
        return createSecurityItem(cardAcl, creatorName, null);
    }

    /**
     * Same flow as the single-card version, but the cards collection must be non-null and
     * createCardAcls creates the entries for all cards in one call.
     */
    @Override
    public List<SecurityItem> permitUser(@Nullable CardAcl baseCardAcl, Collection<? extends Card> cards, User user,
                                         int code, boolean useTemplateAcl, boolean autocommit) {
        Assert.notNull(cards, "Cards cannot be null");
        Assert.notNull(user, "User cannot be null");

        List<SecurityItem> securityItems;
        Transaction tx = persistence.getTransaction();
        try {
            UserSession session = userSessionSource.getUserSession();
            User creator = session.getUser();
            String creatorName = formatTools.formatOfficial(creator, session.getLocale());
            List<CardAcl> cardAcls = cardAclAPI.createCardAcls(baseCardAcl, cards, user, code, useTemplateAcl, autocommit);
            securityItems = createSecurityItems(cardAcls, creatorName);
            tx.commit();
        } finally {
            tx.end();
        }
        return securityItems;
    }

    /**
     * Takes entries the caller already built instead of creating them through the manager. Items
     * are built first; entries are persisted only when autocommit is true, otherwise the caller
     * must persist them. An empty list yields an empty result and no persists.
     */
    @Override
    public List<SecurityItem> permit(Collection<? extends CardAcl> cardAclList, boolean autocommit) {
        Assert.notNull(cardAclList, "Card Acl List cannot be null");

        List<SecurityItem> securityItems;
        Transaction tx = persistence.getTransaction();
        try {
            UserSession session = userSessionSource.getUserSession();
            User creator = session.getUser();
            String creatorName = formatTools.formatOfficial(creator, session.getLocale());

            securityItems = createSecurityItems(cardAclList, creatorName);
            if (autocommit) {
                EntityManager em = persistence.getEntityManager();
                for (CardAcl cardAcl: cardAclList) {
                    em.persist(cardAcl);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return securityItems;
    }

    @Override
    public List<CardAcl> copyPermits(Card copyFrom, TsCard copyTo, Collection<Integer> copiedCodes,
                                     CardSecurityService.CopyPermitsMode copyConfig, boolean autocommit) {
        List<CardAcl> copiedCardAcls = new ArrayList<>();
        Transaction tx = persistence.getTransaction();
        try {
            List<CardAcl> cardAcls = new LinkedList<>();
            // TEMPLATE_TO_TEMPLATE has no break, so it falls into the next cases and collects both
            // template (true) and non-template (false) entries. CARD_TO_TEMPLATE and CARD_TO_CARD
            // collect only non-template entries, and TEMPLATE_TO_CARD collects only template
            // entries.
            switch (copyConfig) {
                case TEMPLATE_TO_TEMPLATE:
                    cardAcls.addAll(cardAclAPI.getCardAcls(copyFrom, copiedCodes, true));
                case CARD_TO_TEMPLATE:
                case CARD_TO_CARD:
                    cardAcls.addAll(cardAclAPI.getCardAcls(copyFrom, copiedCodes, false));
                    break;
                case TEMPLATE_TO_CARD:
                    cardAcls.addAll(cardAclAPI.getCardAcls(copyFrom, copiedCodes, true));
                    break;
            }
            // The deduplication key joins the code, the user id and the base entry id, or "null"
            // when there is no base. For example, code 5 with user id U and no base gives "5" + U
            // + "null". A second entry with the same key is skipped, so an entry found in both
            // lists is copied once.
            List<String> alreadyCopiedKeys = Lists.newArrayList();
            for (CardAcl srcAcl : cardAcls) {
                // Skips null entries, entries without a code, entries whose user is inactive and
                // codes not listed in copiedCodes.
                if (srcAcl != null && srcAcl.getCode() != null && srcAcl.getUser().getActive() && copiedCodes.contains(srcAcl.getCode())) {
                    String key = srcAcl.getCode().toString() + srcAcl.getUser().getId() + (srcAcl.getBaseAcl() == null ? "null" : srcAcl.getBaseAcl().getId().toString());
                    if (alreadyCopiedKeys.contains(key)) {
                        continue;
                    }
                    alreadyCopiedKeys.add(key);
                    // TEMPLATE_TO_TEMPLATE and CARD_TO_CARD derive new entries from the source
                    // entry and do not pass copyTo. The other two modes create entries on copyTo
                    // for the source user and code, with useTemplateAcl false for TEMPLATE_TO_CARD
                    // and true for CARD_TO_TEMPLATE.
                    switch (copyConfig) {
                        case TEMPLATE_TO_TEMPLATE:
                        case CARD_TO_CARD:
                            copiedCardAcls.addAll(cardAclAPI.createAclsFromBaseAcl(srcAcl, autocommit));
                            break;
                        case TEMPLATE_TO_CARD:
                            copiedCardAcls.addAll(cardAclAPI.createCardAcl(srcAcl.getBaseAcl(), copyTo, srcAcl.getUser(),
                                    srcAcl.getCode(), false, autocommit));
                            break;
                        case CARD_TO_TEMPLATE:
                            copiedCardAcls.addAll(cardAclAPI.createCardAcl(srcAcl.getBaseAcl(), copyTo, srcAcl.getUser(),
                                    srcAcl.getCode(), true, autocommit));
                            break;
                    }

                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return copiedCardAcls;
    }

    /**
     * Reads every entry of the card inside its own transaction.
     */
    @Override
    public List<CardAcl> loadAllPermits(Card card) {
        List<CardAcl> result;
        Transaction tx = persistence.getTransaction();
        try {
            result = cardAclAPI.getCardAcls(card);
            tx.commit();
        } finally {
            tx.end();
        }
        return result;
    }
    
    /**
     * This public variant uses "," as the separator, whereas the permit paths pass null and so get
     * ":".
     */
    @Override
    public List<SecurityItem> createSecurityItems(List<CardAcl> cardAcls) {
        UserSession session = userSessionSource.getUserSession();
        User creator = session.getUser();
        String creatorName = formatTools.formatOfficial(creator, session.getLocale());
        return createSecurityItems(cardAcls, creatorName, ",");
    }

    /**
     * Builds one item per entry in iteration order; an empty collection gives an empty list.
     */
    protected List<SecurityItem> createSecurityItems(Collection<? extends CardAcl> cardAcls, String creatorName, @Nullable String descriptionSeparator) {
        List<SecurityItem> securityItems = new ArrayList<>(cardAcls.size());
        for (CardAcl cardAcl:cardAcls) {
            securityItems.add(createSecurityItem(cardAcl, creatorName, descriptionSeparator));
        }
        return securityItems;
    }

    protected List<SecurityItem> createSecurityItems(Collection<? extends CardAcl> cardAcls, String creatorName) {
        return createSecurityItems(cardAcls, creatorName, null);
    }

    @Override
    public List<SecurityItem> permitSecurityAccess(Card card, User user) {
        return permitSecurityAccess(card, user, false);
    }

    @Override
    public List<SecurityItem> permitSecurityAccess(Card card, User user, boolean useTemplateAcl) {
        return permitSecurityAccess(card, user, useTemplateAcl, true);
    }

    /**
     * Rejects a card that is not yet persisted only when autocommit is true. Otherwise it grants
     * code 4 with no base entry.
     */
    @Override
    public List<SecurityItem> permitSecurityAccess(Card card, User user, boolean useTemplateAcl, boolean autocommit) {
        if (autocommit && PersistenceHelper.isNew(card)) {
            throw new DevelopmentException("Should not be invoked for new card");
        }
        return permitUser(null, card, user, 4, useTemplateAcl, autocommit);
    }

    /**
     * Template instances get no parent grant. Other cards get code 5 with useTemplateAcl false and
     * autocommit true.
     */
    @Override
    public void permitParentCardAccess(CardAcl baseCardAcl, Card card, User user) {
        boolean isTemplate = card instanceof Templatable &&
                ((Templatable) card).isTemplateInstance();
        if (!isTemplate)
            permitUser(baseCardAcl, card, user, 5);
    }

    @Override
    public void permitPackageDocAccess(CardAcl baseCardAcl, Collection<? extends Card> cards, User user) {
        // Template instances are filtered out. permitUser runs only if at least one card remains,
        // so an empty or all-template collection opens no transaction.
        ArrayList<Card> filteredCards = new ArrayList<>(cards.size());
        for (Card card : cards) {
            boolean isTemplate = card instanceof Templatable &&
                    ((Templatable) card).isTemplateInstance();
            if (!isTemplate) {
                filteredCards.add(card);
            }
        }
        if (filteredCards.size() > 0) {
            permitUser(baseCardAcl, filteredCards, user, 15);
        }
    }

    @Override
    public void deletePermitsForParentCard(Card initCard) {
        deletePermitsForParentCard(initCard, initCard.getParentCard());
    }

    @Override
    public void deletePermitsForParentCard(Card initCard, Card parentCard) {
        List<CardAcl> cardAcls = loadAllPermits(initCard);
        for (CardAcl baseCardAcl : cardAcls) {
            deletePermits(baseCardAcl, parentCard, 5);
        }
    }

    @Override
	public void movePermitsCard(CardAcl baseCardAcl, Card oldCard, Card newCard, User user, int code) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.moveCardAclToCard(baseCardAcl, oldCard, newCard, user, code);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Only entries that have a user are handled. A null newCard deletes the code-5 entries on
     * oldCard that are based on each entry; otherwise those entries are moved to newCard.
     */
    @Override
    public void movePermitsParentCardAccess(Card baseAccessCard, Card oldCard, Card newCard) {
        Transaction tx = persistence.getTransaction();
        try {
            List<CardAcl> cardAcls = loadAllPermits(baseAccessCard);
            for (CardAcl cardAcl : cardAcls) {
                if (cardAcl.getUser() != null) {
                    if (newCard == null) {
                        cardAclAPI.deleteAllCardAcl(cardAcl, oldCard, 5);
                    } else
                        cardAclAPI.moveAllCardAcl(cardAcl, oldCard, newCard, 5);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Like the other delete and move wrappers, this runs one manager call inside its own
     * transaction and commits it.
     */
    @Override
    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteCardAcl(baseCardAcl, card, user, code, deleteOnlyFirstElement);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code, boolean deleteOnlyFirstElement, boolean useTemplateAcl) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteCardAcl(baseCardAcl, card, user, code, deleteOnlyFirstElement, useTemplateAcl);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deleteAllChildAccess(CardAcl baseCardAcl) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteAllChildAcls(baseCardAcl);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deleteAllChildAccess(UUID baseCardAclId) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteAllChildAcls(baseCardAclId);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deletePermitsForUser(CardAcl baseCardAcl, Card card, User user, int code) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteCardAcl(baseCardAcl, card, user, code);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deletePermitsForCard(Card card, int code) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteAllCardAcl(card, code);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void deletePermits(CardAcl baseCardAcl, Card card, int code) {
        Transaction tx = persistence.getTransaction();
        try {
            cardAclAPI.deleteAllCardAcl(baseCardAcl, card, code);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void addParentCardAccessFromCard(Card card) {
        addParentCardAccessFromCard(card, false);
    }

    /**
     * Template instances return at once, before any transaction opens. nativeQuery selects the
     * native creation path for each grant instead of permitParentCardAccess.
     */
    @Override
    public void addParentCardAccessFromCard(Card card, boolean nativeQuery) {
        if (card instanceof Templatable && ((Templatable) card).isTemplateInstance())
            return;

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The given instance may not have its parent loaded, so the card is reloaded with the
            // "card-parent" view. The reloaded instance replaces the variable for all later uses.
            if (card.getParentCard() == null) {
                card = em.reload(Card.class, card.getId(), "card-parent");
            }
            if (card.getParentCard() != null) {
                // Selects distinct entries on the card that have a user and whose code is null or
                // not 5. Entries with code 5 are left out, so they are not propagated again. Each
                // selected entry becomes the base of a code-5 grant on the parent for the same
                // user.
                List<CardAcl> cardAcls = em.createQuery("select distinct c from ts$CardAcl c  " +
                        "  where c.card.id = :card  " +
                        "  and (c.code is NULL  " +
                        "      or c.code <> :codeAlc)  " +
                        "  and c.user is not null", CardAcl.class)
                        .setParameter("card", card.getId())
                        .setParameter("codeAlc", 5)
                        .getResultList();
                for (CardAcl cardAcl : cardAcls) {
                    if (nativeQuery)
                        permitParentCardAccessNative(cardAcl, card.getParentCard(), cardAcl.getUser());
                    else
                        permitParentCardAccess(cardAcl, card.getParentCard(), cardAcl.getUser());
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Mirrors permitParentCardAccess but creates the entry through createCardAclNative. A
     * SQLException is wrapped in a RuntimeException, so the caller's transaction ends without
     * commit.
     */
    protected void permitParentCardAccessNative(CardAcl baseCardAcl, Card card, User user) {
        boolean isTemplate = card instanceof Templatable &&
                ((Templatable) card).isTemplateInstance();
        if (!isTemplate)
            try {
                cardAclAPI.createCardAclNative(baseCardAcl, card, user, 5);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
    }
}
