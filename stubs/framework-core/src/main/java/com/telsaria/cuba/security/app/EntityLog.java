/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.app;

import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.events.AttributeChanges;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.ReferenceToEntity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.LoggedAttribute;
import com.telsaria.cuba.security.entity.LoggedEntity;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.io.IOException;
import java.io.StringWriter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity change logging: the changes of the entities named in sec$LoggedEntity (automatic logging, of
 * their sec$LoggedAttribute attributes) are collected per transaction as sec$EntityLog items and saved
 * when the transaction is about to commit, one item per entity with the changes of all its registrations.
 * The project supplies the bean (its subclass).
 */
public class EntityLog implements EntityLogAPI {

    /** The store of the main database. */
    public static final String MAIN_STORE = "_MAIN_";

    private static final Set<String> NOT_LOGGED = Collections.emptySet();

    protected final Configuration configuration;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionSource userSessionSource;

    /** The logged attributes of each entity name read so far (empty: not logged). */
    protected final Map<String, Object> entitiesCache = new ConcurrentHashMap<>();

    private final ThreadLocal<EntityLogResourceHolder> threadHolder = ThreadLocal.withInitial(EntityLogResourceHolder::new);

    public EntityLog(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void invalidateCache() {
        entitiesCache.clear();
    }

    /** Logs a new instance with all its logged attributes. */
    public void registerCreate(Entity entity, boolean auto) {
        register(entity, EntityLogItem.Type.CREATE, auto, null);
    }

    /** Logs the changed attributes of the entity (with null changes, all its logged attributes). */
    public void registerModify(Entity entity, boolean auto, @Nullable AttributeChanges changes) {
        register(entity, EntityLogItem.Type.MODIFY, auto, changes);
    }

    protected void register(Entity entity, EntityLogItem.Type type, boolean auto, @Nullable AttributeChanges changes) {
        MetaClass metaClass = metadata.getClassNN(entity.getClass());
        Set<String> logged = getLoggedAttributes(metaClass.getName(), auto);
        if (logged.isEmpty())
            return;
        EntityLogItem item = new EntityLogItem();
        item.setEventTs(timeSource.currentTimestamp());
        item.setType(type);
        item.setEntity(metaClass.getName());
        Object id = entity.getId();
        if (id instanceof UUID) {
            ReferenceToEntity entityRef = metadata.create(ReferenceToEntity.class);
            entityRef.setEntityId((UUID) id);
            item.setEntityRef(entityRef);
        } else
            item.setDbGeneratedIdEntity(id);
        if (userSessionSource.checkCurrentUserSession())
            item.setUser(userSessionSource.getUserSession().getUser());

        Set<EntityLogAttr> attributes = new LinkedHashSet<>();
        for (String name : logged) {
            if (changes != null && !changes.isChanged(name))
                continue;
            MetaProperty metaProperty = metaClass.getProperty(name);
            if (metaProperty == null)
                continue;
            Object value = ((Instance) entity).getValue(name);
            EntityLogAttr attr = new EntityLogAttr();
            attr.setLogItem(item);
            attr.setName(name);
            attr.setValue(stringify(value, metaProperty));
            if (value instanceof Entity)
                attr.setValueId(String.valueOf(((Entity) value).getId()));
            attributes.add(attr);
        }
        if (type == EntityLogItem.Type.MODIFY && attributes.isEmpty())
            return;
        item.setAttributes(attributes);
        getEntityLogResourceHolder().addItem(MAIN_STORE, item);
    }

    /** The attributes logged for the entity name, automatically or manually; empty when it is not logged. */
    @SuppressWarnings("unchecked")
    protected Set<String> getLoggedAttributes(String entityName, boolean auto) {
        String key = entityName + (auto ? "/auto" : "/manual");
        Object cached = entitiesCache.get(key);
        if (cached != null)
            return (Set<String>) cached;
        Set<String> attributes = persistence.callInTransaction(em -> {
            List<LoggedEntity> list = em.createQuery("select e from sec$LoggedEntity e where e.name = :name",
                    LoggedEntity.class).setParameter("name", entityName).getResultList();
            if (list.isEmpty())
                return NOT_LOGGED;
            LoggedEntity loggedEntity = list.get(0);
            if (!Boolean.TRUE.equals(auto ? loggedEntity.getAuto() : loggedEntity.getManual()))
                return NOT_LOGGED;
            Set<String> names = new TreeSet<>();
            if (loggedEntity.getAttributes() != null) {
                for (LoggedAttribute attribute : loggedEntity.getAttributes())
                    names.add(attribute.getName());
            }
            return names;
        });
        entitiesCache.put(key, attributes);
        return attributes;
    }

    /**
     * The items registered in the current transaction (in a thread's own holder outside one); the
     * transaction saves them by {@link #flush(String)} before it commits.
     */
    protected EntityLogResourceHolder getEntityLogResourceHolder() {
        if (!TransactionSynchronizationManager.isSynchronizationActive())
            return threadHolder.get();
        EntityLogResourceHolder holder = (EntityLogResourceHolder) TransactionSynchronizationManager.getResource(this);
        if (holder == null) {
            EntityLogResourceHolder newHolder = new EntityLogResourceHolder();
            TransactionSynchronizationManager.bindResource(this, newHolder);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void beforeCommit(boolean readOnly) {
                    for (String storeName : new ArrayList<>(newHolder.items.keySet()))
                        EntityLog.this.flush(storeName);
                }

                @Override
                public void afterCompletion(int status) {
                    TransactionSynchronizationManager.unbindResourceIfPossible(EntityLog.this);
                }
            });
            holder = newHolder;
        }
        return holder;
    }

    /** Saves the items registered for the store, one per entity with the changes of all its items. */
    public void flush(String storeName) {
        EntityLogResourceHolder holder = getEntityLogResourceHolder();
        List<EntityLogItem> items = holder.getItems(storeName);
        if (items == null || items.isEmpty())
            return;
        Map<Object, List<EntityLogItem>> byEntity = new LinkedHashMap<>();
        for (EntityLogItem item : items)
            byEntity.computeIfAbsent(item.getObjectEntityId(), k -> new ArrayList<>()).add(item);
        holder.items.remove(storeName);
        for (List<EntityLogItem> sameEntityList : byEntity.values()) {
            EntityLogItem itemToSave = sameEntityList.get(0);
            computeChanges(itemToSave, sameEntityList);
            saveItem(itemToSave);
        }
    }

    /**
     * Puts into the item to save the attributes of all items of the same entity (a later value wins)
     * and writes them as its changes text.
     */
    protected void computeChanges(EntityLogItem itemToSave, List<EntityLogItem> sameEntityList) {
        Map<String, EntityLogAttr> attributes = new TreeMap<>();
        for (EntityLogItem item : sameEntityList) {
            for (EntityLogAttr attr : item.getAttributes())
                attributes.put(attr.getName(), attr);
        }
        Properties properties = new Properties();
        for (EntityLogAttr attr : attributes.values()) {
            properties.setProperty(attr.getName(), attr.getValue() == null ? "" : attr.getValue());
            if (attr.getValueId() != null)
                properties.setProperty(attr.getName() + "-id", attr.getValueId());
            if (attr.getMessagesPack() != null)
                properties.setProperty(attr.getName() + "-mp", attr.getMessagesPack());
        }
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String changes = writer.toString().replaceFirst("^#.*\\R", "");
        itemToSave.setChanges(changes);
        itemToSave.setAttributes(new LinkedHashSet<>(attributes.values()));
    }

    protected void saveItem(EntityLogItem item) {
        persistence.getEntityManager().persist(item);
    }

    /** The text of an attribute value in the log: an entity's instance name, an enum's id, else its string. */
    protected String stringify(Object value, MetaProperty metaProperty) {
        if (value == null)
            return "";
        if (value instanceof Instance)
            return ((Instance) value).getInstanceName();
        if (value instanceof EnumClass)
            return String.valueOf(((EnumClass<?>) value).getId());
        return String.valueOf(value);
    }

    /** The log items of a transaction, by store name. */
    public static class EntityLogResourceHolder {

        protected final Map<String, List<EntityLogItem>> items = new LinkedHashMap<>();

        public List<EntityLogItem> getItems(String storeName) {
            return items.get(storeName);
        }

        public void addItem(String storeName, EntityLogItem item) {
            items.computeIfAbsent(storeName, k -> new ArrayList<>()).add(item);
        }
    }
}
