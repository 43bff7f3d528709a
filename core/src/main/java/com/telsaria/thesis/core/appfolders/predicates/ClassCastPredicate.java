/*
 * Matches any object that is an instance of a given class. The class is sent to other nodes by its
 * name and loaded again there when the predicate is read.
 */
package com.telsaria.thesis.core.appfolders.predicates;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.telsaria.thesis.core.appfolders.hazelcast.PredicateAdapter;

import java.io.IOException;

/**
 * Matches an object of the given class (or a subclass of it).
 */
public class ClassCastPredicate extends PredicateAdapter {
    private static final long serialVersionUID = 1L;

    private Class<?> clazz;

    public ClassCastPredicate(Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * The no-argument constructor is needed because createInstance builds the empty instance that
     * readData then fills.
     */
    public ClassCastPredicate() {
    }

    @Override
    public boolean evaluate(Object object) {
        return clazz.isInstance(object);
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
        // Only the fully qualified name is written; readData turns it back into a class.
        out.writeUTF(clazz.getName());
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
        try {
            // Uses the thread's context class loader; a class missing on the receiving node ends
            // as an IOException.
            clazz = Class.forName(in.readUTF(), true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
