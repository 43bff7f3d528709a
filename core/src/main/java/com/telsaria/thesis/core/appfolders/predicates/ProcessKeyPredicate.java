/*
 * Matches a card whose process has the given jBPM process key. The key is sent to other nodes as a
 * single UTF string.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.workflow.core.entity.Card;

import java.io.IOException;

/**
 * Matches a card whose process has the given jBPM process key.
 */
public class ProcessKeyPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    private String jbpmProcessKey;

    public ProcessKeyPredicate(String jbpmProcessKey) {
        this.jbpmProcessKey = jbpmProcessKey;
    }

    public ProcessKeyPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        // A card without a process, or a null key, never matches; otherwise the keys are compared
        // with equals.
        return card.getProc() != null && jbpmProcessKey != null && jbpmProcessKey.equals(card.getProc().getJbpmProcessKey());
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // This single string is the only field, and readData reads it back.
        out.writeUTF(jbpmProcessKey);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        jbpmProcessKey = in.readUTF();
    }
}
