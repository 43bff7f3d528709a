/*
 * Matches a card of one process, identified by code, that is in one of the listed states. The
 * state list and its serialization belong to the parent class; this class adds the process code.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.workflow.core.entity.Card;

import java.io.IOException;
import java.util.List;

/**
 * Matches a card of the given process (by code) that is in any of the given states.
 */
public class ProcAndStatesPredicate extends AbstractCardStatePredicate {
    private static final long serialVersionUID = 1L;

    private String procCode;

    public ProcAndStatesPredicate(String procCode, List<String> states) {
        super(states);
        this.procCode = procCode;
    }

    public ProcAndStatesPredicate() {
        super();
    }

    @Override
    public boolean evaluate(Object object) {
        Card card = (Card) object;
        // The parent's state check runs last, and only after the process code has matched. A card
        // without a process, or a null code, gives false.
        return card.getProc() != null && procCode != null && procCode.equals(card.getProc().getCode()) && super.evaluate(object);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // The parent's fields are written first and the code after them; readData must read them
        // in this same order.
        super.writeData(out);
        out.writeUTF(procCode);
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        super.readData(in);
        procCode = in.readUTF();
    }
}
