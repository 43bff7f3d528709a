/*
 * Decides whether a changed Proc or ProcRole matters to mobile clients by checking whether any
 * changed field name is in a fixed list for that type. A ProcRole change is then redirected to its
 * owning Proc. Every other entity type is reported as not updated.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync.updatelog.verifier;

import com.telsaria.cuba.core.PersistenceTools;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component("thesis_processUpdateConditionVerifier")
public class ProcessUpdateConditionVerifier implements MobileClientEntityUpdateConditionVerifier {

    public static final String NAME = "thesis_processUpdateConditionVerifier";

    @Inject
    protected PersistenceTools persistenceTools;

    @Override
    public boolean isEntityUpdatedForMobileClient(Entity entity, Collection<String> dirtyFields) {
        // Matching is by exact field name, so a property missing from these lists never triggers
        // an update. deleteTs is listed so that a soft deletion also counts as a change.
        if (entity instanceof Proc) {
            List<String> procProperties = Arrays.asList(
                    "messagesPack",
                    "jbpmProcessKey",
                    "availableForMobileClient",
                    "name",
                    "combinedStagesEnabled",
                    "durationEnabled",
                    "deleteTs"
            );
            return CollectionUtils.containsAny(dirtyFields, procProperties);
        }

        if (entity instanceof ProcRole) {
            List<String> procRoleProperties = Arrays.asList(
                    "name",
                    "code",
                    "role",
                    "sortOrder",
                    "multipleUsers",
                    "orderFillingType",
                    "deleteTs"
            );
            return CollectionUtils.containsAny(dirtyFields, procRoleProperties);
        }

        return false;
    }

    @Override
    public Entity getEntityForUpdate(Entity entity) {
        // A ProcRole change is recorded against its parent process. A Proc, or any other entity,
        // is returned as it came in.
        return entity instanceof ProcRole ? ((ProcRole) entity).getProc() : entity;
    }
}
