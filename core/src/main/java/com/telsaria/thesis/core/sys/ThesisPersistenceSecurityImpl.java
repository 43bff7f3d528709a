/*
 * Wraps all four constraint-applying overloads of the platform persistence security with a
 * per-thread switch; when the switch is on, each overload returns without applying constraints,
 * and otherwise it defers to the superclass.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.PersistenceSecurityImpl;
import com.telsaria.thesis.core.global.ThreadLocalStorage;

import java.util.Collection;
import java.util.Set;

public class ThesisPersistenceSecurityImpl extends PersistenceSecurityImpl {

    /**
     * Starts as false on every thread, so constraints apply until code on that thread sets the
     * value to true.
     */
    public static final ThreadLocalStorage<Boolean> DISABLE_CONSTRAINTS_STORAGE = ThreadLocalStorage.withInitial(() -> false);

    @Override
    public boolean applyConstraints(Query query) {
        if (constraintsDisabled()) {
            // The query is left untouched and false is returned.
            return false;
        }

        return super.applyConstraints(query);
    }

    @Override
    public void applyConstraints(Collection<Entity> entities) {
        if (constraintsDisabled()) {
            return;
        }

        super.applyConstraints(entities);
    }

    @Override
    public void applyConstraints(Entity entity) {
        if (constraintsDisabled()) {
            return;
        }

        super.applyConstraints(entity);
    }

    @Override
    protected void applyConstraints(Entity entity, Set<EntityId> handled) {
        if (constraintsDisabled()) {
            return;
        }

        super.applyConstraints(entity, handled);
    }

    protected boolean constraintsDisabled() {
        // Boolean.TRUE.equals treats a null value as not disabled.
        return Boolean.TRUE.equals(DISABLE_CONSTRAINTS_STORAGE.get());
    }
}
