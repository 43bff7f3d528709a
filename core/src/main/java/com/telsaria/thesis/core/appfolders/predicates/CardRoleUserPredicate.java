/*
 * Accepts a Card when any of its roles belongs to a user whose id is in uuids, whatever the role
 * code. uuids travels through Hazelcast as one serialized object, and the no-argument constructor
 * leaves it null until readData fills it.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.thesis.core.appfolders.hazelcast.DynamicPredicate;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;

public class CardRoleUserPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 4285472027501039520L;
    Collection<UUID> uuids;

    public CardRoleUserPredicate(UUID userId) {
        // A single id is held as an immutable singleton set.
        this.uuids = Collections.singleton(userId);
    }

    public CardRoleUserPredicate(Collection<UUID> uuiDs) {
        this.uuids = uuiDs;
    }

    public CardRoleUserPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        // A null collection, as in an instance not yet filled by readData, matches nothing.
        if (uuids == null)
            return false;

        Card card = (Card) object;
        Collection<CardRole> cardRoles = card.getRoles();
        // A card with null or empty roles gives false instead of throwing.
        if (CollectionUtils.isNotEmpty(cardRoles)) {
            for (CardRole cardRole : cardRoles) {
                if (cardRole.getUser() != null && uuids.contains(cardRole.getUser().getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected DynamicPredicate createInstance() {
        return new CardRoleUserPredicate();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        out.writeObject(uuids);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        // The read value replaces uuids entirely, with whatever collection type the serializer
        // produces.
        uuids = in.readObject();
    }
}
