package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Grants, copies, moves and deletes card access rights; overloads without flags fall back to
 * default flag values.
 */
public interface CardSecurityAPI {
    String NAME = "thesis_CardSecurity";

    /**
     * The tempUser and flag variants return the created security items; persist controls whether
     * they are written to the database.
     */
    List<SecurityItem> permitSecurityAccess(Card card, User tempUser);
    
    List<SecurityItem> permitSecurityAccess(Card card, User tempUser, boolean persist);

    List<SecurityItem> permitSecurityAccess(Card card, User tempUser, boolean all, boolean persist);

    /**
     * Permit access to parent for current user
     *
     * @param  acl - access being translated from child to parent - must have {@code card.procInstance} view
     * @param  user - user
     */
    void permitParentCardAccess(CardAcl acl, Card card, User user);

    /**
     * Permit access to package contents for current user
     *
     * @param  acl - access being translated from package to documents - must have {@code card.procInstance} view
     * @param  cards - package contents
     * @param  user - user
     */
    void permitPackageDocAccess(CardAcl acl, Collection<? extends Card> cards, User user);
    
    /**
     * Delete permits that used for access to card from parent cards
     *
     * @param  card - child card
     */
    void deletePermitsForParentCard(Card card);

    /**
     * Delete permits with type {@link com.telsaria.thesis.core.global.CardPermissionType#CHILD_CARD} that used for access to card from parent
     *
     * @param  card - child card
     * @param  parentCard - parent card
     */
    void deletePermitsForParentCard(Card card, Card parentCard);

    /**
     * The permissionType is an int code of the card permission type; recursive also applies the
     * permission to child cards.
     */
    List<SecurityItem> permitUser(CardAcl acl, Card card, User user, int permissionType);

    List<SecurityItem> permitUser(CardAcl acl, Collection<? extends Card> cards, User user, int permissionType);

    List<SecurityItem> permitUser(CardAcl acl, Card card, User user, int permissionType, boolean recursive);

    List<SecurityItem> permitUser(CardAcl acl, Collection<? extends Card> cards, User user, int permissionType, boolean recursive);

    List<SecurityItem> permitUser(CardAcl acl, Card card, User user, int permissionType, boolean recursive, boolean persist);

    List<SecurityItem> permitUser(CardAcl acl, Collection<? extends Card> cards, User user, int permissionType, boolean recursive, boolean persist);

    /**
     * Permit access to card for current user<p>
     * Method doesn't set given value in {@link com.telsaria.thesis.core.entity.CardAcl#cardOwner}
     * if that value is not equal to {@code false} in {@code acl}
     *
     * @param  acl - access rights - must have {@code wfCard.procInstance} view
     * @param  persist - flag indicating whether access rights should be persisted in database
     */
    List<SecurityItem> permit(Collection<? extends CardAcl> acl, boolean persist);

    /**
     * Copies permits of the given types from one card to another using the given mode;
     * fromParentCard marks the copies as coming from a parent.
     */
    List<CardAcl> copyPermits(Card sourceCard, TsCard destinationCard, Collection<Integer> permissionTypes, CardSecurityService.CopyPermitsMode mode, boolean fromParentCard);

    /**
     * Returns every permit of the card.
     */
    List<CardAcl> loadAllPermits(Card card);

    /**
     * Turns permits into security items.
     */
    List<SecurityItem> createSecurityItems(List<CardAcl> permits);

    /**
     * Split off operation. Must be performed when the first doc moves from 1 package to the second one
     * @param acl source package permit(from access to granted to access to subpackage)
     * @param source source package for the access
     * @param destination destination package for the access
     * @param user user for whom access is granted
     * @param type the type of access
     */
    void movePermitsCard(CardAcl acl, Card source, Card destination, User user, int type);

    /**
     * Function replaces permissions for parent and his child cards
     *
     * @param  card - child card
     * @param  oldCard - old parent card
     * @param  newCard - new parent card
     */
    void movePermitsParentCardAccess(Card card, Card oldCard, Card newCard);

    /**
     * Deletes all child card permissions for given permission
     *
     * @param  acl - parent card permission
     */
    void deleteAllChildAccess(CardAcl acl);

    /**
     * Deletes all child card permissions for given permission. It is assumed that given permission has type {@code 0}
     * and is called {@code parent-child permission}
     *
     * @param  parentAclId - ID of parent card permission
     */
    void deleteAllChildAccess(UUID parentAclId);

    /**
     * Removes permits of this type for the user on the card; recursive and persist behave as in
     * permitUser.
     */
    void deletePermitsForUser(CardAcl acl, Card card, User user, int permissionType);

    void deletePermitsForUser(CardAcl acl, Card card, User user, int permissionType, boolean recursive);

    void deletePermitsForUser(CardAcl acl, Card card, User user, int permissionType, boolean recursive, boolean persist);

    /**
     * Removes all permits of the given type on the card.
     */
    void deletePermitsForCard(Card card, int permissionType);

    void deletePermits(CardAcl acl, Card card, int permissionType);

    /**
     * Gives the card's users access to its parent card; persist controls saving to the database.
     */
    void addParentCardAccessFromCard(Card card);

    void addParentCardAccessFromCard(Card card, boolean persist);
}
