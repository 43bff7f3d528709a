/*
 * Keeps in memory, per card entity name, the id of its CardMobileClientMetadata record and the
 * property list parsed from it, and notifies registered CacheUpdateListeners of each change. The
 * cache is filled once the application has started, and then the bean registers itself as entity
 * listener for that record type. Its before-hooks update this node's maps during the write, and
 * its after-hooks broadcast a small message carrying the operation, the id and a properties flag.
 * Other cluster nodes apply that message in updateCache: a deletion removes entries by id, and an
 * update reloads the record from the database.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.listener.EntityListenerManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.listener.EntityListenerAdapter;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;

/**
 * DependsOn makes sure the cluster manager bean exists before the PostConstruct method registers a
 * message listener on it.
 */
@ManagedBean(CardMobileClientMetadataCache.NAME)
@DependsOn("cuba_ClusterManager")
public class CardMobileClientMetadataCache implements EntityListenerAdapter<CardMobileClientMetadata> {

    public static final String NAME = "thesis_cardMobileClientMetadataCache";

    private static final Logger logger = LoggerFactory.getLogger(CardMobileClientMetadataCache.class);

    @Inject
    protected ClusterManagerAPI clusterManager;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    /**
     * Set to true only after reloadCache has finished a full pass; nothing in this class resets it
     * to false.
     */
    protected boolean cacheLoaded;

    /**
     * DELETE messages are resolved through the cached ids, while UPDATE messages cause the record
     * to be reloaded from the database.
     */
    public enum CacheOperation {
        UPDATE, DELETE
    }

    /**
     * Listener for the {@link CardMobileClientMetadataCache}
     */
    public interface CacheUpdateListener {

        void cardMobileClientMetadataUpdated(String entityName, List<CardProperty> newProperties);

        void cardMobileClientMetadataRemoved(String entityName);
    }

    /**
     * Listeners are called synchronously, in registration order, on the thread that changed the
     * cache.
     */
    protected List<CacheUpdateListener> listeners = Lists.newArrayList();

    // EntityName to CardMobileClientMetadata.id
    protected Map<String, UUID> cardMobileClientMetadataIdCache = Maps.newConcurrentMap();

    // EntityName to CardMobileClientMetadata.properties
    protected Map<String, List<CardProperty>> cardMobileClientMetadataPropertiesCache = Maps.newConcurrentMap();

    @PostConstruct
    public void initCardMobileClientMetadataPropertiesCache() {
        // The initial load runs on application start, and only after it is this bean registered,
        // under its bean name, as entity listener for CardMobileClientMetadata.
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                reloadCache();
                AppBeans.get(EntityListenerManager.class).addListener(CardMobileClientMetadata.class, CardMobileClientMetadataCache.NAME);
            }

            @Override
            public void applicationStopped() {
            }
        });

        // Messages sent by other nodes are applied to this node's maps through updateCache.
        clusterManager.addListener(CardMobileMetadataCacheUpdateMessage.class,
                new ClusterListenerAdapter<CardMobileMetadataCacheUpdateMessage>() {
                    @Override
                    public void receive(CardMobileMetadataCacheUpdateMessage message) {
                        logger.info("updating CardMobileMetadata for " + message);
                        updateCache(message);
                    }
                }
        );
    }

    /**
     * Both lookups return null for an entity name that has no cached entry.
     */
    public UUID getCardMobileClientMetadataId(final String entityName) {
        return cardMobileClientMetadataIdCache.get(entityName);
    }

    public List<CardProperty> getCardMetadataProperties(final String entityName) {
        return cardMobileClientMetadataPropertiesCache.get(entityName);
    }

    /**
     * Membership is decided by the properties map only; the id map can hold a name whose
     * properties were never parsed.
     */
    public boolean containsCardEntityName(String entityName) {
        return cardMobileClientMetadataPropertiesCache.containsKey(entityName);
    }

    /**
     * Returns a copy of the current key set, so later cache changes do not alter the returned
     * list.
     */
    public List<String> getAllAvailableEntityNames() {
        return Lists.newArrayList(cardMobileClientMetadataPropertiesCache.keySet());
    }

    /**
     * Clears both maps and rebuilds them from all stored records, parsing each record's properties
     * and firing one update per entity name. Until the loop ends, readers see only the records
     * processed so far. If two records share an entity name, the later one in the loaded list
     * wins.
     */
    public void reloadCache() {
        cardMobileClientMetadataIdCache.clear();
        cardMobileClientMetadataPropertiesCache.clear();
        List<CardMobileClientMetadata> cardMobileClientMetadataList = mobileClientMetadataManager.loadAllCardMobileClientMetadata();
        for (CardMobileClientMetadata mobileClientMetadata : cardMobileClientMetadataList) {
            String entityName = mobileClientMetadata.getEntityName();
            cardMobileClientMetadataIdCache.put(entityName, mobileClientMetadata.getId());
            List<CardProperty> properties = mobileClientMetadataManager.parsePropertiesAndCalculatePropertyAttributes(mobileClientMetadata);
            cardMobileClientMetadataPropertiesCache.put(entityName, properties);
            fireCardMobileClientMetadataUpdated(entityName, properties);
        }
        cacheLoaded = true;
    }

    @Override
    public void onBeforeDelete(CardMobileClientMetadata cardMobileClientMetadata, EntityManager em) {
        String entityName = cardMobileClientMetadata.getEntityName();
        cardMobileClientMetadataIdCache.remove(entityName);
        cardMobileClientMetadataPropertiesCache.remove(entityName);
        fireCardMobileClientMetadataRemoved(entityName);
    }

    @Override
    public void onBeforeInsert(CardMobileClientMetadata cardMobileClientMetadata, EntityManager em) {
        // Inserts take the update path: the id is cached, and the properties are parsed only if
        // the properties attribute is dirty.
        onBeforeUpdate(cardMobileClientMetadata, em);
    }

    @Override
    public void onBeforeUpdate(CardMobileClientMetadata cardMobileClientMetadata, EntityManager em) {
        // The id is stored every time, but the property list is re-parsed only when the properties
        // attribute is among the dirty fields, so other edits cause no parsing.
        cardMobileClientMetadataIdCache.put(cardMobileClientMetadata.getEntityName(), cardMobileClientMetadata.getId());
        if (persistence.getTools().getDirtyFields((Entity) cardMobileClientMetadata).contains("properties")) {
            updateProperties(cardMobileClientMetadata);
        }
    }

    /**
     * Replaces the cached property list for the record's entity name with a freshly parsed one and
     * passes the new list to listeners.
     */
    protected void updateProperties(CardMobileClientMetadata cardMobileClientMetadata) {
        String entityName = cardMobileClientMetadata.getEntityName();
        cardMobileClientMetadataPropertiesCache.remove(entityName);
        List<CardProperty> properties = mobileClientMetadataManager.parsePropertiesAndCalculatePropertyAttributes(cardMobileClientMetadata);
        cardMobileClientMetadataPropertiesCache.put(entityName, properties);
        fireCardMobileClientMetadataUpdated(entityName, properties);
    }

    @Override
    public void onAfterDelete(CardMobileClientMetadata entity, Connection connection) {
        // The after-hooks only broadcast, because the matching before-hook has already changed the
        // local maps.
        sendMessageToCluster(CacheOperation.DELETE, entity, false);
    }

    @Override
    public void onAfterInsert(CardMobileClientMetadata entity, Connection connection) {
        // A new record always asks the receiving nodes to parse its properties.
        sendMessageToCluster(CacheOperation.UPDATE, entity, true);
    }

    @Override
    public void onAfterUpdate(CardMobileClientMetadata entity, Connection connection) {
        // Receiving nodes re-parse properties only if this update changed the properties
        // attribute.
        sendMessageToCluster(CacheOperation.UPDATE, entity,
                persistence.getTools().getDirtyFields((Entity) entity).contains("properties"));
    }

    protected void updateCache(CardMobileMetadataCacheUpdateMessage cacheUpdateMessage) {
        if (cacheUpdateMessage == null) {
            return;
        }
        // A DELETE is applied through the cached ids, since the record is already gone from the
        // database.
        if (cacheUpdateMessage.cacheOperation == CacheOperation.DELETE) {
            // A concurrent map allows removal while its entries are being iterated, so every
            // entity name cached under this id is removed in one pass.
            for (Map.Entry<String, UUID> entry : cardMobileClientMetadataIdCache.entrySet()) {
                if (entry.getValue().equals(cacheUpdateMessage.getId())) {
                    String entityName = entry.getKey();
                    cardMobileClientMetadataIdCache.remove(entityName);
                    cardMobileClientMetadataPropertiesCache.remove(entityName);
                    fireCardMobileClientMetadataRemoved(entityName);
                }
            }
            return;
        }
        CardMobileClientMetadata cardMobileClientMetadata = loadCardMobileClientMetadata(cacheUpdateMessage);
        // If the record is not found in the database, nothing happens.
        if (cardMobileClientMetadata != null) {
            String entityName = cardMobileClientMetadata.getEntityName();
            switch (cacheUpdateMessage.cacheOperation) {
                case DELETE: {
                    onBeforeDelete(cardMobileClientMetadata, persistence.getEntityManager());
                    break;
                }
                case UPDATE: {
                    // The id map is always refreshed, and the properties are re-parsed only when
                    // the sender set the flag.
                    cardMobileClientMetadataIdCache.put(entityName, cardMobileClientMetadata.getId());
                    if (cacheUpdateMessage.isUpdateProperties()) {
                        updateProperties(cardMobileClientMetadata);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    protected CardMobileClientMetadata loadCardMobileClientMetadata(CardMobileMetadataCacheUpdateMessage cacheUpdateMessage) {
        // fetch from the db in a new transaction
        Transaction tx = persistence.createTransaction();
        try {
            // The effective class is looked up so that an extended entity class that replaces
            // CardMobileClientMetadata is found. find returns null for an id that is not in the
            // database, and end in the finally block closes the transaction even when find throws.
            CardMobileClientMetadata cardMobileClientMetadata = persistence.getEntityManager().find(
                    metadata.getExtendedEntities().getEffectiveClass(CardMobileClientMetadata.class),
                    cacheUpdateMessage.getId());

            tx.commit();

            return cardMobileClientMetadata;
        } finally {
            tx.end();
        }
    }

    protected void sendMessageToCluster(CacheOperation operation, CardMobileClientMetadata metadata,
                                        boolean updateProperties) {
        // When the cluster manager has not started, no message is sent and only this node's maps
        // reflect the change.
        if (clusterManager.isStarted()) {
            clusterManager.send(new CardMobileMetadataCacheUpdateMessage(operation, metadata, updateProperties));
        }
    }

    /**
     * A listener registered after reloadCache has run receives no update events for entries that
     * are already cached.
     */
    public void registerListener(CacheUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CacheUpdateListener listener) {
        listeners.remove(listener);
    }

    public boolean isCacheLoaded() {
        return cacheLoaded;
    }

    protected void fireCardMobileClientMetadataUpdated(String entityName, List<CardProperty> newProperties) {
        for (CacheUpdateListener listener : listeners) {
            listener.cardMobileClientMetadataUpdated(entityName, newProperties);
        }
    }

    protected void fireCardMobileClientMetadataRemoved(String entityName) {
        for (CacheUpdateListener listener : listeners) {
            listener.cardMobileClientMetadataRemoved(entityName);
        }
    }
}
