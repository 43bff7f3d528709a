/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.events;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.contracts.Id;
import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

/**
 * An entity created, updated or deleted in a transaction, published before the transaction commits (for
 * {@code @TransactionalEventListener(phase = BEFORE_COMMIT)} listeners, which Spring selects by the entity class).
 */
public class EntityChangedEvent<E extends Entity<K>, K> extends ApplicationEvent implements ResolvableTypeProvider {

    private static final long serialVersionUID = 1L;

    public enum Type {
        CREATED, UPDATED, DELETED
    }

    private final Id<E, K> entityId;
    private final Type type;
    private final AttributeChanges changes;

    public EntityChangedEvent(Object source, Id<E, K> entityId, Type type, AttributeChanges changes) {
        super(source);
        this.entityId = entityId;
        this.type = type;
        this.changes = changes;
    }

    public Id<E, K> getEntityId() {
        return entityId;
    }

    public Type getType() {
        return type;
    }

    public AttributeChanges getChanges() {
        return changes;
    }

    @Override
    public ResolvableType getResolvableType() {
        Class<?> idClass = entityId.getValue().getClass();
        return ResolvableType.forClassWithGenerics(getClass(), ResolvableType.forClass(entityId.getEntityClass()),
                ResolvableType.forClass(idClass));
    }

    @Override
    public String toString() {
        return "EntityChangedEvent{" + type + " " + entityId + " " + changes + "}";
    }
}
