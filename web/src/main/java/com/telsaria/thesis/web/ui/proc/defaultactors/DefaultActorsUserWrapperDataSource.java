/*
 * Builds the entries offered in the default-actor lookup: one wrapper per strategy caption, then
 * one per active user, ordered by name. When the "secRole" parameter is given, only users holding
 * that role are included. Strategy wrappers get fresh random keys in data and are also recorded by
 * strategy id in a bidirectional map. This lets callers turn a strategy id into its wrapper and
 * back. User wrappers are keyed by user id. The lookup methods only see what the last loadData put
 * in.
 */
package com.telsaria.thesis.web.ui.proc.defaultactors;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.defaultactor.DefaultProcActorUserWrapper;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

public class DefaultActorsUserWrapperDataSource extends CollectionDatasourceImpl<DefaultProcActorUserWrapper, UUID> {
    /**
     * Never cleared in loadData. A reload replaces the entries for the same strategy ids, while
     * ids that have left the caption map keep their old wrappers.
     */
    protected BiMap<String, DefaultProcActorUserWrapper> customStrategyProcessActorWrappers = HashBiMap.create();

    @Override
    protected void loadData(Map<String, Object> params) {
        DefaultProcActorsService defaultProcActorsService = AppBeans.get("ts_defaultProcActorsService");

        LoadContext<TsUser> loadContext = new LoadContext<>(TsUser.class);

        String query;
        Role secRole = (Role) params.get("secRole");
        if (secRole == null) {
            // The prefix ends in "where " or "and " so the shared suffix completes it. With no
            // role the query is "select u from sec$User u where  u.active = true order by u.name".
            query = "select u from sec$User u where ";
        } else {
            query = "select u from sec$User u join u.userRoles ur where ur.role.id = :secRole and ";
        }
        query += " u.active = true order by u.name";

        loadContext.setQueryString(query);
        loadContext.setView("_minimal");

        if (secRole != null) {
            // The parameter is bound only when the role clause is in the query.
            loadContext.getQuery().setParameter("secRole", secRole);
        }

        List<TsUser> entities = dataSupplier.loadList(loadContext);

        Map<String, String> defaultActorStrategiesCaptionsMap = defaultProcActorsService.getDefaultActorStrategiesCaptionsMap();

        for (Map.Entry<String, String> entry : defaultActorStrategiesCaptionsMap.entrySet()) {
            String strategyId = entry.getKey();

            DefaultProcActorUserWrapper wrapper = new DefaultProcActorUserWrapper();
            wrapper.setCaption(entry.getValue());

            customStrategyProcessActorWrappers.put(strategyId, wrapper);

            // Random keys change on every load, so strategy wrappers are found through the
            // strategy-id map, not by key.
            data.put(UUID.randomUUID(), wrapper);
        }

        // User wrappers are keyed by user id, which getWrapperByUser does not use; it scans the
        // values instead.
        for (TsUser user : entities) {
            DefaultProcActorUserWrapper defaultProcActorUserWrapper = new DefaultProcActorUserWrapper();
            defaultProcActorUserWrapper.setUser(user);
            data.put(user.getId(), defaultProcActorUserWrapper);
        }
    }

    /**
     * Returns null for a null actor. A set user takes precedence over the strategy id.
     */
    public DefaultProcActorUserWrapper getWrapperByDefaultProcessActor(TsDefaultProcActor defaultProcessActor) {
        if (defaultProcessActor == null) {
            return null;
        }

        if (defaultProcessActor.getUser() != null) {
            return getWrapperByUser(defaultProcessActor.getUser());
        } else {
            return getWrapperByStrategyId(defaultProcessActor.getStrategyId());
        }
    }

    public String getStrategyIdByWrapper(DefaultProcActorUserWrapper wrapper) {
        // Inverse lookup. It gives null for a user wrapper or a wrapper not built by the latest
        // load.
        return customStrategyProcessActorWrappers.inverse().get(wrapper);
    }

    protected DefaultProcActorUserWrapper getWrapperByUser(@Nonnull User user) {
        Preconditions.checkNotNull(user);

        // Linear scan over all wrappers, comparing users with equals. It returns the first match
        // or null.
        return Iterables.tryFind(data.values(),
                input -> user.equals(input.getUser())).orNull();
    }

    protected DefaultProcActorUserWrapper getWrapperByStrategyId(String strategyId) {
        return customStrategyProcessActorWrappers.get(strategyId);
    }
}
