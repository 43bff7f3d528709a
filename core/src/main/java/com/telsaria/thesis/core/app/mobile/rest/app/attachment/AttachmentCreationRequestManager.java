/*
 * Holds attachment creation requests briefly, keyed by attachment id, and mirrors them across
 * cluster nodes. storeRequest puts a request into the local cache and broadcasts a store message.
 * getRequest reads and removes the request locally and broadcasts an invalidate message, so other
 * nodes drop it once they receive that message. Listeners registered after construction apply
 * these messages on receiving nodes; getState and setState copy the whole cache to and from a
 * serialized map. Each node expires its own entries one minute after they were written.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.attachment;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.app.ClusterListener;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.thesis.core.app.mobile.rest.dto.AttachmentCreationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(AttachmentCreationRequestManager.NAME)
public class AttachmentCreationRequestManager {

    public static final String NAME = "thesis_AttachmentCreationRequestManager";

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;

    /**
     * Expiry counts from each put, so a node that receives a store message later than the sender
     * keeps the entry for a minute from its own receipt.
     */
    protected Cache<UUID, AttachmentCreationRequest> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    protected Log log = LogFactory.getLog(AttachmentCreationRequestManager.class);

    @PostConstruct
    public void init() {
        // Registering the listeners here, once the cluster manager is injected, lets the bean
        // handle messages as soon as it is in use.
        initClusterListeners();
    }

    protected void initClusterListeners() {
        clusterManagerAPI.addListener(
                StoreAttachmentCreationRequestMessage.class,
                new ClusterListener<StoreAttachmentCreationRequestMessage>() {
                    @Override
                    public void receive(StoreAttachmentCreationRequestMessage message) {
                        // A message with a null id or request is skipped, because a Guava cache
                        // rejects null keys and values.
                        if (message.getAttachmentId() != null && message.getRequest() != null) {
                            cache.put(message.getAttachmentId(), message.getRequest());
                        }
                    }

                    @Override
                    public byte[] getState() {
                        // The live view is copied first, so the written map is a fixed snapshot.
                        // An empty cache yields a zero-length array, which setState skips.
                        Map<UUID, AttachmentCreationRequest> cacheMap = Maps.newHashMap(cache.asMap());
                        if (cacheMap.isEmpty()) {
                            return new byte[0];
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        try {
                            ObjectOutputStream oos = new ObjectOutputStream(out);
                            oos.writeObject(cacheMap);
                            oos.close();
                        } catch (IOException e) {
                            // A serialization failure is wrapped in an unchecked exception and
                            // propagates to the caller.
                            throw new RuntimeException("Exception on writing the cache values to the byte array", e);
                        }
                        return out.toByteArray();
                    }

                    @Override
                    public void setState(byte[] state) {
                        // Null or empty state leaves the cache unchanged.
                        if (ArrayUtils.isEmpty(state)) {
                            return;
                        }
                        ByteArrayInputStream bis = new ByteArrayInputStream(state);
                        try {
                            ObjectInputStream ois = new ObjectInputStream(bis);
                            // Received entries are added to those already present, each with a
                            // fresh one-minute expiry. Any failure while reading or adding them is
                            // logged rather than thrown.
                            Map<UUID, AttachmentCreationRequest> cacheMap = (Map<UUID, AttachmentCreationRequest>) ois.readObject();
                            cache.putAll(cacheMap);
                        } catch (Exception e) {
                            log.error("Error getting state from the byte array", e);
                        }
                    }
                });
        // Invalidation messages use the adapter and override only receive.
        clusterManagerAPI.addListener(
                InvalidateAttachmentCreationRequestMessage.class,
                new ClusterListenerAdapter<InvalidateAttachmentCreationRequestMessage>() {
                    @Override
                    public void receive(InvalidateAttachmentCreationRequestMessage message) {
                        UUID attachmentId = message.getAttachmentId();
                        if (attachmentId != null) {
                            cache.invalidate(attachmentId);
                        }
                    }
                });
    }

    public void storeRequest(UUID attachmentId, AttachmentCreationRequest request) {
        cache.put(attachmentId, request);
        // The local put comes before the broadcast, so this node can serve the request before
        // other nodes have received it.
        clusterManagerAPI.send(new StoreAttachmentCreationRequestMessage(attachmentId, request));
    }

    public AttachmentCreationRequest getRequest(UUID attachmentId) {
        // Returns null when the id is unknown or has expired. Invalidation and the broadcast
        // happen either way, so a second call for the same id on this node returns null.
        AttachmentCreationRequest request = cache.getIfPresent(attachmentId);
        cache.invalidate(attachmentId);
        clusterManagerAPI.send(new InvalidateAttachmentCreationRequestMessage(attachmentId));
        return request;
    }
}
