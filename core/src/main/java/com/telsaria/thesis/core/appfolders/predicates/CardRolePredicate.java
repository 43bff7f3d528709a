/*
 * Accepts a Card when one of its roles has a user whose id equals userId and a code equal to
 * roleCode. The no-argument constructor serves createInstance, which yields an empty object that
 * readData then fills.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.thesis.core.appfolders.hazelcast.DynamicPredicate;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class CardRolePredicate extends PredicateAdapter {
    private static final long serialVersionUID = 3355307286792684700L;

    private String roleCode;
    private UUID userId;

    public CardRolePredicate(UUID userId, String roleCode) {
        this.userId = userId;
        this.roleCode = roleCode;
    }

    public CardRolePredicate() {
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        List<CardRole> roles = card.getRoles();
        // Roles without a user are skipped; a null roles list throws NullPointerException.
        for (CardRole role : roles) {
            if (role.getUser() != null && userId.equals(role.getUser().getId()) && roleCode.equals(role.getCode()))
                return true;
        }
        return false;
    }

    @Override
    protected DynamicPredicate createInstance() {
        return new CardRolePredicate();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // readData must read in this same order: role code, then user id.
        out.writeUTF(roleCode);
        writeUUID(out, userId);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        roleCode = in.readUTF();
        userId = readUUID(in);
    }

}
