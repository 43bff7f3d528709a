/*
 * Matches a TsCard whose current actor ids contain the user id; any other object does not match.
 * The user id travels through PredicateAdapter's nullable UUID format.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.thesis.core.entity.TsCard;

import java.io.IOException;
import java.util.UUID;

/**
 * Matches a card where the user is a current actor (has an unfinished assignment).
 */
public class HasAssignmentForUserPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    private UUID userId;

    public HasAssignmentForUserPredicate(UUID userId) {
        this.userId = userId;
    }

    /**
     * The no-argument constructor serves createInstance before readData.
     */
    public HasAssignmentForUserPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        if (!(object instanceof TsCard))
            return false;
        TsCard card = (TsCard) object;
        // A card with no actor id list counts as having no actors and does not match.
        return card.getCurrentActorsIds() != null && card.getCurrentActorsIds().contains(userId);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // writeUUID writes a null flag and then the two halves of the id, which readUUID reads
        // back in the same order.
        writeUUID(out, userId);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        userId = readUUID(in);
    }
}
