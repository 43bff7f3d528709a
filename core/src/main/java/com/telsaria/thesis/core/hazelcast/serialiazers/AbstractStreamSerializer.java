/*
 * Serializes Hazelcast values of type T with standard Java object serialization, casting the
 * Hazelcast streams to plain streams; subclasses supply only the type id.
 */
package com.telsaria.thesis.core.hazelcast.serialiazers;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.HazelcastSerializationException;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import org.apache.commons.lang.ClassUtils;

public abstract class AbstractStreamSerializer<T> implements StreamSerializer<T> {

    @Override
    public void write(ObjectDataOutput out, T entity) throws IOException {
        ObjectOutputStream objectOutputStream = new ObjectOutputStream((OutputStream) out);
        objectOutputStream.writeObject(entity);
        // ObjectOutputStream buffers block data, so flushing moves the bytes into the Hazelcast
        // output before returning; the wrapper is not closed, leaving the underlying stream open.
        objectOutputStream.flush();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T read(ObjectDataInput in) {
        ObjectInputStream objectInputStream;

        try {
            objectInputStream = new ObjectInputStream((InputStream) in) {

                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Class names read from the stream are resolved through the class loader that
                    // loaded this class, not the default lookup of ObjectInputStream.
                    return ClassUtils.getClass(AbstractStreamSerializer.class.getClassLoader(), desc.getName());
                }
            };

            return (T) objectInputStream.readObject();
        } catch (Exception e){
            // Any failure, checked or unchecked, including a failed cast to T, is rethrown as a
            // HazelcastSerializationException that keeps the cause.
            throw new HazelcastSerializationException("Problem while reading entity. Nested exception : " + e.getLocalizedMessage(), e);
        }

    }

    @Override
    public void destroy() {
    }

}
