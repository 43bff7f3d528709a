/*
 * Edits one default process actor, chosen in a lookup that mixes user wrappers and strategy
 * wrappers, together with its sort order. A wrapper id is the user id as text or the strategy
 * caption. The window parameters map each wrapper id to the sort orders it already holds, and each
 * sort order to the wrapper ids holding it, with 0 meaning no sort order. Listeners on the lookup
 * and the sort order field filter each other's options, so a new pair does not clash. The pair the
 * item was opened with stays selectable. Before commit, a missing sort order is filled in.
 */
package com.telsaria.thesis.web.ui.proc.defaultactors;

import com.google.common.collect.ContiguousSet;
import com.google.common.collect.DiscreteDomain;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.thesis.core.app.DefaultProcActorsService;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.defaultactor.DefaultProcActorUserWrapper;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.gui.app.proc.DefaultProcActorEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ThesisDefaultProcActorsEditor<T extends TsDefaultProcActor> extends DefaultProcActorEditor<T> {

    @Inject
    protected LookupField<DefaultProcActorUserWrapper> userLookup;

    @Inject
    protected DefaultActorsUserWrapperDataSource defaultActorUserWrapperDs;

    @Inject
    protected DefaultProcActorsService defaultProcActorsService;

    /**
     * Strategy ids used by the maximum sort order. initUsersDs removes the item's own id from this
     * set.
     */
    @WindowParam
    protected Set<String> customDefaultActorsStrategyIds;
    @WindowParam
    protected Map<String, Set<Integer>> sortOrdersByWrapperId;
    @WindowParam
    protected Map<Integer, Set<String>> wrapperIdsBySortOrder;

    /**
     * Captured in setItem from the item as it was opened. Used to keep its own wrapper and sort
     * order pickable.
     */
    protected String defaultWrapperId;
    protected Integer defaultSortOrder;


    @Override
    protected void initUsersDs(T defaultProcActor) {
        T item = getItem();

        Map<String, Object> params = Maps.newHashMap();
        // Takes the edited item's own user id and strategy id out of userIds and
        // customDefaultActorsStrategyIds before the wrappers are reloaded.
        removeCurrentActorUserId();
        removeCurrentActorStrategyId();

        // The role comes from the actor passed in, while the lookup value is set from getItem().
        params.put("secRole", defaultProcActor.getProcRole().getRole());
        defaultActorUserWrapperDs.refresh(params);

        initUserLookup(item);
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        T currentItem = getItem();
        defaultSortOrder = currentItem.getSortOrder();
        defaultWrapperId = getWrapperId(currentItem);

        // A temporary wrapper gives the starting id. For a strategy actor its caption is
        // defaultWrapperId, which is that strategy's caption, so getWrapperId(wrapper) matches
        // getWrapperId(currentItem).
        DefaultProcActorUserWrapper wrapper = new DefaultProcActorUserWrapper();
        wrapper.setUser((TsUser) currentItem.getUser());
        wrapper.setCaption(defaultWrapperId);

        filterSortOrders(wrapper);
        filterWrappers(defaultSortOrder);

        userLookup.addValueChangeListener(e -> {
            filterSortOrders(e.getValue());
        });
        sortOrderField.addValueChangeListener(e -> {
            filterWrappers(e.getValue());
        });
    }

    @Override
    protected boolean preCommit() {
        // Runs before the base preCommit, so the filled-in sort order is part of what is
        // committed.
        calculateSortOrderIfNull();
        return super.preCommit();
    }

    /**
     * Keeps a set value, else restores the opened one, else takes one past the highest order this
     * wrapper holds, else 1. For example, a wrapper holding {2, 5} gets 6.
     */
    protected void calculateSortOrderIfNull() {
        T item = getItem();
        Integer itemSortOrder = item.getSortOrder();

        if (itemSortOrder != null) {
            return;
        }

        if (defaultSortOrder != null) {
            item.setSortOrder(defaultSortOrder);
            return;
        }

        Set<Integer> sortOrders = sortOrdersByWrapperId.get(getWrapperId(item));
        if (CollectionUtils.isNotEmpty(sortOrders)) {
            Integer maxSortOrder = Collections.max(sortOrders);
            item.setSortOrder(maxSortOrder + 1);
        } else {
            item.setSortOrder(1);
        }
    }

    protected String getWrapperId(T item) {
        Map<String, String> defaultActorStrategiesCaptions = defaultProcActorsService.getDefaultActorStrategiesCaptionsMap();

        // Strategies are identified by caption, not id, so two strategies with the same caption
        // share one wrapper id.
        return item.getUser() != null ?
                item.getUser().getId().toString() : defaultActorStrategiesCaptions.get(item.getStrategyId());
    }

    protected void filterSortOrders(DefaultProcActorUserWrapper wrapper) {
        String wrapperId = getWrapperId(wrapper);
        Set<Integer> unpickableSortOrders = sortOrdersByWrapperId.get(wrapperId);
        // All orders from 1 to the maximum, for example [1, 2, 3, 4] when getMaxSortOrder() is 4.
        List<Integer> baseSortOrders = Lists.newArrayList(
                ContiguousSet.create(
                        Range.closed(1, getMaxSortOrder()),
                        DiscreteDomain.integers()
                )
        );

        // A wrapper with no entry holds no orders, so every order is offered and leaving it empty
        // is allowed.
        if (unpickableSortOrders == null) {
            sortOrderField.setRequired(false);
            sortOrderField.setOptionsList(baseSortOrders);
            return;
        }

        boolean currentWrapperIsDefault = Objects.equals(wrapperId, defaultWrapperId);
        // 0 means this wrapper already has an entry without a sort order, so a number becomes
        // required. The exception is the item's own wrapper when the item itself was the one
        // without an order (defaultSortOrder null).
        boolean emptySortOrderIsAlreadySelected = unpickableSortOrders.contains(0)
                && (!currentWrapperIsDefault || defaultSortOrder != null);

        sortOrderField.setRequired(emptySortOrderIsAlreadySelected);

        List<Integer> allowedSortOrders = new ArrayList<>();
        for (Integer sortOrder : baseSortOrders) {
            if (!unpickableSortOrders.contains(sortOrder)) {
                allowedSortOrders.add(sortOrder);
            }
        }

        // Adds back the order the item was opened with, so saving the unchanged pair stays
        // possible.
        if (currentWrapperIsDefault && defaultSortOrder != null) {
            allowedSortOrders.add(defaultSortOrder);
        }

        Collections.sort(allowedSortOrders);
        sortOrderField.setOptionsList(allowedSortOrders);
    }

    protected void filterWrappers(Integer sortOrder) {
        // A cleared sort order is looked up as 0, the key for entries without an order.
        Set<String> unpickableWrapperIds = wrapperIdsBySortOrder.get(Optional.ofNullable(sortOrder).orElse(0));
        List<DefaultProcActorUserWrapper> baseWrappers = Lists.newArrayList(defaultActorUserWrapperDs.getItems());

        if (unpickableWrapperIds == null) {
            userLookup.setOptionsList(baseWrappers);
            return;
        }

        List<DefaultProcActorUserWrapper> allowedWrapperList = new ArrayList<>();

        for (DefaultProcActorUserWrapper wrapper : baseWrappers) {
            String wrapperId = getWrapperId(wrapper);
            // Drops wrappers already paired with this sort order, except the item's original
            // wrapper.
            if (unpickableWrapperIds.contains(wrapperId)
                    && !Objects.equals(wrapperId, defaultWrapperId)) {
                continue;
            }
            allowedWrapperList.add(wrapper);
        }

        userLookup.setOptionsList(allowedWrapperList);
    }

    /**
     * A null wrapper gives an empty id. A strategy wrapper from the datasource carries its
     * caption, which matches the item-based getWrapperId.
     */
    protected String getWrapperId(DefaultProcActorUserWrapper wrapper) {
        return wrapper == null ?
                "" : wrapper.getUser() != null ?
                wrapper.getUser().getId().toString() : wrapper.getCaption();
    }

    protected void removeCurrentActorUserId() {
        if (CollectionUtils.isNotEmpty(userIds)) {
            T item = getItem();
            if (item.getUser() == null) {
                return;
            }
            Iterables.removeIf(userIds, userId -> (item.getUser().getId()).equals(userId));
        }
    }

    protected void removeCurrentActorStrategyId() {
        if (CollectionUtils.isNotEmpty(customDefaultActorsStrategyIds)) {
            T item = getItem();
            if (StringUtils.isBlank(item.getStrategyId())) {
                return;
            }
            Iterables.removeIf(customDefaultActorsStrategyIds, strategyId -> item.getStrategyId().equals(strategyId));
        }
    }

    protected void initUserLookup(T item) {
        userLookup.setOptionsList(Lists.newArrayList(defaultActorUserWrapperDs.getItems()));
        setUserLookupValue(item);

        // A null value is ignored here, so clearing the lookup leaves the item's user and strategy
        // id as they were.
        userLookup.addValueChangeListener(e -> {
            if (e.getValue() != null) {
                setDefaultActorProperties(e.getValue());
            }
        });
    }

    protected void setUserLookupValue(T item) {
        userLookup.setValue(defaultActorUserWrapperDs.getWrapperByDefaultProcessActor(item));
    }

    protected void setDefaultActorProperties(DefaultProcActorUserWrapper wrapper) {
        T item = getItem();

        if (wrapper == null) {
            item.setUser(null);
            return;
        }

        if (wrapper.getUser() != null) {
            item.setUser(wrapper.getUser());
        } else {
            item.setUser(null);
        }

        // For a user wrapper the inverse lookup returns null, so picking a user clears the
        // strategy id, just as picking a strategy clears the user.
        item.setStrategyId(defaultActorUserWrapperDs.getStrategyIdByWrapper(wrapper));
    }

    @Override
    protected int getMaxSortOrder() {
        // Adds one slot per strategy id left in the set when called. For example, a base of 3 with
        // 2 ids gives 5.
        if (customDefaultActorsStrategyIds != null) {
            return super.getMaxSortOrder() + customDefaultActorsStrategyIds.size();
        } else {
            return super.getMaxSortOrder();
        }
    }
}
