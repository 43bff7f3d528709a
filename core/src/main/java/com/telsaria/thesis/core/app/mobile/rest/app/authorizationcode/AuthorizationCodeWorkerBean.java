/*
 * Issues short one-time codes that map to a user, keeps them in a Guava cache for one minute after
 * they are written, and mirrors every change across the cluster. createAuthorizationCode drops the
 * user's previous code, stores a new one and broadcasts a store message. consumeAuthorizationCode
 * reads and removes a code, then broadcasts an invalidate message. Listeners registered in init()
 * apply those messages on the other nodes. They also serialize the whole cache as state, so a
 * joining node can receive the codes that are still live.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.app.ClusterListener;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.security.entity.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(AuthorizationCodeWorker.NAME)
public class AuthorizationCodeWorkerBean implements AuthorizationCodeWorker {

    /**
     * Number of random bytes drawn, and so the number of characters in every code.
     */
    protected static final int CODE_LENGTH = 6;

    /**
     * 62 symbols: digits, then upper-case letters, then lower-case letters; each random byte
     * selects one of them.
     */
    protected static final char[] DEFAULT_CODEC =
            "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * A SecureRandom, so codes are drawn from a cryptographic generator rather than a seeded
     * sequence.
     */
    protected Random random = new SecureRandom();

    /**
     * Expiry counts from each put, so a code that is re-put on another node gets its own full
     * minute there.
     */
    protected Cache<String, User> authorizationCodeUsers = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    protected Log log = LogFactory.getLog(AuthorizationCodeWorkerBean.class);

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;

    @PostConstruct
    public void init() {
        initClusterListeners();
    }

    protected void initClusterListeners() {
        // Applies codes created on other nodes and supplies or receives the full cache when
        // cluster state is exchanged.
        clusterManagerAPI.addListener(StoreAuthorizationCodeMessage.class, new ClusterListener<StoreAuthorizationCodeMessage>() {
            @Override
            public void receive(StoreAuthorizationCodeMessage message) {
                if (message.getCode() == null || message.getUser() == null)
                    return;
                // Matches createAuthorizationCode, so each node keeps at most one live code per
                // user.
                removeCode(message.getUser());
                authorizationCodeUsers.put(message.getCode(), message.getUser());
                log.debug(String.format("authorization code is created for user %s", message.getUser()));
            }

            @Override
            public byte[] getState() {
                // Copies the live entries into a plain HashMap so that the snapshot written out is
                // a serializable map.
                Map<String, User> cacheMap = Maps.newHashMap(authorizationCodeUsers.asMap());
                // An empty cache is sent as a zero-length array, which setState then skips.
                if (cacheMap.isEmpty())
                    return new byte[0];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ObjectOutputStream oos = new ObjectOutputStream(out);
                    oos.writeObject(cacheMap);
                } catch (IOException e) {
                    throw new RuntimeException("Exception on writing the cache values to the byte array", e);
                }
                return out.toByteArray();
            }

            @Override
            public void setState(byte[] state) {
                // Null or empty state means there is nothing to restore.
                if (ArrayUtils.isEmpty(state))
                    return;
                ByteArrayInputStream bis = new ByteArrayInputStream(state);
                try {
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    Map<String, User> cacheMap = (Map<String, User>) ois.readObject();
                    // Merges with entries already present; a deserialization failure is only
                    // logged, and the cache is left as it was.
                    authorizationCodeUsers.putAll(cacheMap);
                } catch (Exception e) {
                    log.error("Error getting state from the byte array", e);
                }
            }
        });

        clusterManagerAPI.addListener(InvalidateAuthorizationCodeMessage.class, new ClusterListenerAdapter<InvalidateAuthorizationCodeMessage>() {
            @Override
            public void receive(InvalidateAuthorizationCodeMessage message) {
                String code = message.getCode();
                // Blank codes are ignored, so a stray message cannot invalidate anything.
                if (StringUtils.isNotBlank(code))
                    authorizationCodeUsers.invalidate(code);
            }
        });
    }

    @Override
    public String createAuthorizationCode(User user) {
        // Drops the user's earlier code first, so only the newest code can be consumed.
        removeCode(user);
        String code = generateCode();
        authorizationCodeUsers.put(code, user);

        // Other nodes repeat the same remove-then-put steps in their store listener.
        clusterManagerAPI.send(new StoreAuthorizationCodeMessage(code, user));
        log.debug(String.format("authorization code is created for user %s", user));

        return code;
    }

    @Override
    public User consumeAuthorizationCode(String code) {
        // Returns null when the code is unknown or already expired.
        User user = authorizationCodeUsers.getIfPresent(code);
        // Removing the code here and on every other node makes each code single-use across the
        // cluster. The invalidate message is sent even when the code was not found.
        authorizationCodeUsers.invalidate(code);
        clusterManagerAPI.send(new InvalidateAuthorizationCodeMessage(code));
        log.debug(String.format("consume authorization code, return user %s", user));
        return user;
    }

    /**
     * Compares users with equals and stops at the first match, relying on the one-code-per-user
     * rule kept by both put paths.
     */
    protected void removeCode(User user) {
        for (Map.Entry<String, User> entry : authorizationCodeUsers.asMap().entrySet()) {
            if (user.equals(entry.getValue())) {
                authorizationCodeUsers.invalidate(entry.getKey());
                break;
            }
        }
    }

    protected String generateCode() {
        byte[] verifierBytes = new byte[CODE_LENGTH];
        random.nextBytes(verifierBytes);

        return getAuthorizationCodeString(verifierBytes);
    }

    protected String getAuthorizationCodeString(byte[] verifierBytes) {
        char[] chars = new char[verifierBytes.length];
        for (int i = 0; i < verifierBytes.length; i++) {
            // Masks the signed byte to 0..255 and reduces it modulo 62. For example, byte -1
            // becomes 255, and 255 % 62 = 7, which selects '8'.
            chars[i] = DEFAULT_CODEC[((verifierBytes[i] & 0xFF) % DEFAULT_CODEC.length)];
        }
        return new String(chars);
    }
}
