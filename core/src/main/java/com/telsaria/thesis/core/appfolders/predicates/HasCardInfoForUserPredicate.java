/*
 * Matches a TsCard whose card-info user ids contain the user id. HazelcastCacheOperation uses it
 * as the second count. Any other object does not match.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.thesis.core.entity.TsCard;

import java.io.IOException;
import java.util.UUID;

/**
 * Matches a card about which the user has a notification.
 */
public class HasCardInfoForUserPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    private UUID userId;

    public HasCardInfoForUserPredicate(UUID userId) {
        this.userId = userId;
    }

    /**
     * The no-argument constructor serves createInstance before readData.
     */
    public HasCardInfoForUserPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        if (!(object instanceof TsCard))
            return false;
        TsCard card = (TsCard) object;
        // A missing card-info id list means no match.
        return card.getCardInfoUsersIds() != null && card.getCardInfoUsersIds().contains(userId);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // Written as a null flag and then the two longs, mirrored by readUUID.
        writeUUID(out, userId);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        userId = readUUID(in);
    }
}
