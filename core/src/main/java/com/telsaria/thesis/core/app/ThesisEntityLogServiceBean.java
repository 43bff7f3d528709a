/*
 * Service entry point for reading entity log items. Each overload passes its arguments unchanged
 * to ThesisEntityLogWorker, which null-checks them, chooses the query filter and loads the items
 * of the entity and of its related logged objects. The bean keeps no state, so the filter (by
 * user, by time range or both) depends only on which overload is called.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_EntityLogService")
public class ThesisEntityLogServiceBean implements ThesisEntityLogService {

    @Inject
    protected ThesisEntityLogWorker worker;

    @Override
    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity) {
        return worker.loadItems(entity);
    }

    @Override
    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull Date from,
                                                                  @Nonnull Date till) {
        return worker.loadItems(entity, from, till);
    }

    @Override
    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user) {
        return worker.loadItems(entity, user);
    }

    @Override
    public <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user,
                                                                  @Nonnull Date from, @Nonnull Date till) {
        return worker.loadItems(entity, user, from, till);
    }
}
