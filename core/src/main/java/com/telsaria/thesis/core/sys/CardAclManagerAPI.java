/*
 * Declares the operations for card access-control entries (CardAcl) and for a user-to-department
 * cache. They fall into three groups: keeping the cache in step with users and departments,
 * creating, modifying, deleting and moving ACLs for cards and users under a numeric card role, and
 * the same kinds of operations driven by a CardRole entity. Several methods come in overloads that
 * add boolean flags such as deleteChildAcls or mergeCardAcls to a shorter form.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface CardAclManagerAPI {
    /**
     * Bean name under which the implementation is registered and looked up.
     */
    String NAME = "thesis_CardAclManager";

    void deleteUserFromCache(User user);

    void modifyCacheForDep(User user, Department oldDep, Department newDep);

    void initDepartmentsForUser(User user);

    void initAllUserDepartments();

    void createCardAcl(Card card);

    void modifyCardAcl(Card card, Set<String> newGroups);

    void modifyCardAcl(Card card, Set<String> newGroups, boolean mergeCardAcls);

    List<CardAcl> createCardAcl(CardAcl baseCardAcl, Card card, User user, int cardRole, boolean allowDuplicate, boolean mergeCardAcls);

    /**
     * Batch form of the single-card createCardAcl above, taking a collection of cards and
     * returning the created entries as one list.
     */
    List<CardAcl> createCardAcls(CardAcl baseCardAcl, Collection<? extends Card> cards, User user, int cardRole, boolean allowDuplicate, boolean mergeCardAcls);

    List<CardAcl> createAclsFromBaseAcl(CardAcl baseCardAcl, boolean moveChildAcls);

    /**
     * This is the only method that declares the checked SQLException, so callers must handle a
     * database error here.
     */
    void createCardAclNative(CardAcl baseCardAcl, Card card, User user, int cardRole) throws SQLException;

    List<CardAcl> getCardAcls(Card card);

    List<CardAcl> getCardAcls(Card card, Collection<Integer> cardRoles, boolean includeGroupAcl);

    void deleteAllChildAcls(final CardAcl parentCardAcl);

    /**
     * Same operation as the overload above, but identifies the parent entry by id rather than by
     * entity.
     */
    void deleteAllChildAcls(final UUID parentAclId);

    void deleteCardAcl(CardAcl cardAcl, Card card, User user, int cardRole);

    void deleteCardAcl(CardAcl cardAcl, Card card, User user, int cardRole, boolean deleteChildAcls);

    void deleteCardAcl(CardAcl cardAcl, Card card, User user, int cardRole, boolean deleteChildAcls, boolean deleteIfLastCardHasRole);

    void deleteAllCardAcl(CardAcl cardAcl, Card card, int cardRole);

    void deleteAllCardAcl(Card card, int cardRole);

    void moveCardAclToCard(CardAcl fromCardAcl, Card fromCard, Card toCard, User user, int cardRole);

    void moveAllCardAcl(CardAcl fromCardAcl, Card fromCard, Card toCard, int cardRole);

    List<CardAcl> createCardAcl(CardRole cardRoleOld);

    void modifyCardAcl(CardRole cardRoleOld, Set<String> newGroups);

    void modifyCardAcl(CardRole cardRoleOld, Set<String> newGroups, boolean mergeCardAcls);

    void deleteCardAcl(CardRole cardRole);

    void deleteCardAcl(CardRole cardRole, boolean deleteChildAcls);
}
