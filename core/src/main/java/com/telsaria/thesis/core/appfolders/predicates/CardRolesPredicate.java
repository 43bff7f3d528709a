/*
 * Accepts a Card when one of its roles has a user with id userId and a code contained in
 * roleCodes, so one predicate covers several codes. Serialization writes the user id first, then
 * the number of codes, then each code. readData follows the same order and rebuilds the codes as a
 * HashSet.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.thesis.core.appfolders.hazelcast.DynamicPredicate;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * It's better to use {@link CardRolePredicate} if there is only one roleCode.
 */
public class CardRolesPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 295282430391411609L;

    private Set<String> roleCodes;
    private UUID userId;

    public CardRolesPredicate(UUID userId, Set<String> roleCodes) {
        this.userId = userId;
        this.roleCodes = roleCodes;
    }

    public CardRolesPredicate() {
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        List<CardRole> roles = card.getRoles();
        // Roles without a user are skipped; a null roles list throws NullPointerException.
        for (CardRole role : roles) {
            if (role.getUser() != null && userId.equals(role.getUser().getId()) && roleCodes.contains(role.getCode()))
                return true;
        }
        return false;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeObject(userId);
        // The count comes first so readData knows how many codes to read: {"a", "b"} is written as
        // 2, then each code in the set's iteration order.
        out.writeInt(roleCodes.size());
        for (String roleCode : roleCodes) {
            out.writeUTF(roleCode);
        }
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        userId = in.readObject();
        int size = in.readInt();
        // Each read replaces the set with a new HashSet sized for the incoming count, whatever set
        // type was first passed in.
        roleCodes = new HashSet<>(size);
        for (int i = 0; i < size; i++) {
            roleCodes.add(in.readUTF());
        }
    }

    @Override
    protected DynamicPredicate createInstance() {
        return new CardRolesPredicate();
    }
}
