/*
 * Extends the entity log with three things: a flush that writes pending items from a background
 * thread, cluster-wide cache invalidation, and locale-aware text for dates and enum values.
 * invalidateCache clears the local cache and broadcasts a message. Other nodes receive the message
 * through the listener registered in setClusterManager. They clear only their own cache, so the
 * message is not sent on again. stringify is the hook the base class uses to turn attribute values
 * into log text.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.app.EntityLog;
import com.telsaria.cuba.security.entity.EntityLogItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("cuba_EntityLog")
public class ThesisEntityLog extends EntityLog {

    private static Logger log = LoggerFactory.getLogger(ThesisEntityLog.class);

    protected ClusterManagerAPI clusterManager;

    @Inject
    protected Authentication authentication;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    public ThesisEntityLog(Configuration configuration) {
        super(configuration);
    }

    /**
     * Save entity log items in separate transaction in new thread.
     * @param storeName name of store
     */
    public void flush(String storeName) {
        EntityLogResourceHolder holder = getEntityLogResourceHolder();
        List<EntityLogItem> items = holder.getItems(storeName);
        if (items == null || items.isEmpty()) {
            return;
        }

        // The save runs on a new thread, so flush returns before anything is committed, and an
        // exception thrown there never reaches the caller. authentication.begin gives the thread
        // its own session. end in finally releases it even when saving fails.
        Thread saveThread = new Thread(() -> {
            authentication.begin();
            try (Transaction tx = persistence.createTransaction()) {
                for (EntityLogItem item : items) {
                    // collect all items for current entity
                    List<EntityLogItem> sameEntityList = items.stream()
                            .filter(entityLogItem -> entityLogItem.getDbGeneratedIdEntity() != null ?
                                    entityLogItem.getDbGeneratedIdEntity().equals(item.getDbGeneratedIdEntity()) :
                                    entityLogItem.getObjectEntityId().equals(item.getObjectEntityId()))
                            .collect(Collectors.toList());

                    // Only the first matching item is passed to saveItem. The others are handed to
                    // computeChanges together with it.
                    EntityLogItem itemToSave = sameEntityList.get(0);
                    computeChanges(itemToSave, sameEntityList);
                    saveItem(itemToSave);
                }
                tx.commit();
            } finally {
                authentication.end();
            }
        });

        saveThread.start();
    }

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        // The listener is added as soon as the cluster manager is injected, so invalidation
        // messages from other nodes are handled from then on.
        this.clusterManager.addListener(
                InvalidateEntityLogCacheMessage.class,
                new ClusterListenerAdapter<InvalidateEntityLogCacheMessage>() {
                    @Override
                    public void receive(InvalidateEntityLogCacheMessage message) {
                        internalInvalidateCache();
                    }
                }
        );
    }

    @Override
    public void invalidateCache() {
        super.invalidateCache();
        // Other nodes call internalInvalidateCache on receipt, which clears without sending, so
        // nodes do not echo the message back and forth.
        clusterManager.send(new InvalidateEntityLogCacheMessage());
    }

    private void internalInvalidateCache() {
        super.invalidateCache();
    }

    @Override
    protected String stringify(Object value, MetaProperty metaProperty) {
        UserSessionSource userSessionSource = (UserSessionSource) AppBeans.get("cuba_UserSessionSource");
        // Dates use the current user's locale formats: a java.sql.Date gets the date format and
        // any other Date gets the date-time format. When the locale has no format strings, the
        // value goes to the base formatting.
        if (value instanceof Date) {
            FormatStrings formatStrings = Datatypes.getFormatStrings(userSessionSource.getLocale());
            if (formatStrings != null) {
                SimpleDateFormat df;
                if (value instanceof java.sql.Date) {
                    df = new SimpleDateFormat(formatStrings.getDateFormat());
                } else {
                    df = new SimpleDateFormat(formatStrings.getDateTimeFormat());
                }
                return df.format(value);
            }
        } else if (value instanceof EnumClass) {
            // Enum values are turned into text with String.valueOf, that is their toString,
            // instead of the base conversion.
            return String.valueOf(value);
        }
        return super.stringify(value, metaProperty);
    }


    /**
     * Carries no data; its arrival alone tells a node to clear its cache. It is Serializable so
     * the cluster manager can send it.
     */
    protected static class InvalidateEntityLogCacheMessage implements Serializable {
        private static final long serialVersionUID = -3116359574797500961L;
    }
}
