/*
 * Accepts only Doc objects whose archived flag is not Boolean.TRUE, so a null flag counts as not
 * archived and any non-Doc object is rejected. It holds no state, so serialization writes nothing
 * and createInstance returns this, which makes the factory hand the same instance to every
 * deserialization.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.telsaria.thesis.core.appfolders.hazelcast.DynamicPredicate;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;
import com.telsaria.thesis.core.entity.Doc;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;

public class ArchivePredicate extends PredicateAdapter {
    private static final long serialVersionUID = 7975778230399546594L;

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean evaluate(Object object) {
        if ((object instanceof Doc) && !Boolean.TRUE.equals(((Doc) object).getIsArchivedDoc()))
            return true;
        return false;
    }

    @Override
    protected DynamicPredicate createInstance() {
        return this;
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {

    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {

    }
}
