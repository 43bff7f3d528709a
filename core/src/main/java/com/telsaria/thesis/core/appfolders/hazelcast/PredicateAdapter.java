package com.telsaria.thesis.core.appfolders.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;
import java.util.UUID;

/**
 * Base of the card predicates: a subclass evaluates a card and writes its own fields; this class makes a
 * new instance by the no-argument constructor and writes UUIDs (null allowed).
 */
public abstract class PredicateAdapter extends DynamicPredicate {

    private static final long serialVersionUID = 1L;

    @Override
    protected DynamicPredicate createInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Predicate " + getClass().getName() + " has no no-argument constructor", e);
        }
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
    }

    protected void writeUUID(ObjectDataOutput out, UUID uuid) throws IOException {
        out.writeBoolean(uuid != null);
        if (uuid != null) {
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
        }
    }

    protected UUID readUUID(ObjectDataInput in) throws IOException {
        if (!in.readBoolean())
            return null;
        return new UUID(in.readLong(), in.readLong());
    }
}
