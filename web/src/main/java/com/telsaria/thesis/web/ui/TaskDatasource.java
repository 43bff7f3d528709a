/*
 * Backs task browse tables by loading task cards and filling in their executors, grouping and
 * sorting. Before a load it may add a "Recompile" hint when ThesisConfig asks for it. After the
 * load it runs one extra query for executor card roles and writes the executor users into each
 * matching task. Grouping and sorting on the initiator name and priority order number use custom
 * values and comparators. After every sort, an optional SortListener is told which sort was
 * applied.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.GroupDelegate;
import com.telsaria.cuba.gui.model.impl.EntityValuesComparator;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.global.CardUserMessageHelper;
import com.telsaria.thesis.gui.data.PriorityComparator;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TaskDatasource<T extends Task> extends CardBrowserDatasource<T> {
    /**
     * Compared with MetaPropertyPath.toString(), so it must match the path text exactly as the
     * table sorts or groups by it.
     */
    protected static final String INITIATOR_NAME_PROPERTY_PATH = "initiator.name";
    protected static final String PRIORITY_ORDER_NO_PROPERTY_PATH = "priority.orderNo";

    /**
     * Optional; when null, sorts happen without any notification.
     */
    private SortListener sortListener;

    @Override
    protected void prepareLoadContext(LoadContext<?> loadContext) {
        super.prepareLoadContext(loadContext);

        // The config is read on every load, so changing the setting takes effect on the next
        // refresh.
        ThesisConfig config = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);
        if (config.getUseRecompile()) {
            loadContext.getHints().put("Recompile", true);
        }
    }

    @Override
    public void afterLoadData(Map<String, Object> params, LoadContext loadContext, Collection<T> loadedData) {
        // Works on a copy so the collection handed to the superclass is not passed to trimList.
        // The Task objects inside are shared, so executor strings written on the copy's elements
        // show up in loadedData too.
        List<Task> trimedTasks = trimList(new ArrayList<>(loadedData));

        // False keeps soft-deleted executor roles and deleted cards out of the lookup.
        setExecutors(trimedTasks, false);

        super.afterLoadData(params, loadContext, loadedData);
    }

    /**
     * Fills each task's executor string from executor card roles found in a single query. With
     * deleted false, soft deletion is on and cards with a deleteTs are filtered out. With true,
     * both deleted roles and deleted cards are included. A task with no matching role keeps
     * whatever executor string it already had.
     */
    public static void setExecutors(List<Task> tasks, boolean deleted) {
        // Empty input returns early, so the query never runs with an empty "in" list.
        if (tasks.isEmpty())
            return;
        tasks = trimList(tasks);
        LoadContext<CardRole> executorLc = new LoadContext<>(CardRole.class);
        executorLc.setSoftDeletion(!deleted);

        ViewRepository viewRepository = AppBeans.get(Metadata.class).getViewRepository();
        View taskBrowseView = viewRepository.getView(CardRole.class, "task-browse");
        executorLc.setView(taskBrowseView);
        // The task entities are bound directly to :cards for the "in" clause, and the role code
        // fixes which role counts as executor.
        executorLc.setQueryString("select cr from wf$CardRole cr " +
                "where cr.code = :code and cr.card.id in :cards " +
                (!deleted ? "and cr.card.deleteTs is null" : ""))
                .setParameter("cards", tasks)
                .setParameter("code", "20-Executor");
        DataService dataService = AppBeans.get(DataService.class);
        Collection<CardRole> executorRoles = dataService.loadList(executorLc);

        // Keyed by card id, collecting all executor users per task. A task with two executor roles
        // ends up with a two-user list, in query order.
        Map<UUID, List<User>> usersByCard = new LinkedHashMap<>();

        for (CardRole executorRole : executorRoles) {
            Task task = (Task) executorRole.getCard();
            // Roles whose card is not loaded are skipped rather than grouped under a null key.
            if (task != null) {
                UUID taskId = task.getId();
                List<User> userList = usersByCard.computeIfAbsent(taskId, k -> new LinkedList<>());
                userList.add(executorRole.getUser());
            }
        }
        for (Task task : tasks) {
            if (usersByCard.containsKey(task.getId()))
                task.setExecutorsForString(usersByCard.get(task.getId()));
        }
    }

    public SortListener getSortListener() {
        return sortListener;
    }

    public void setSortListener(SortListener sortListener) {
        this.sortListener = sortListener;
    }

    public interface SortListener {
        void handleSort(SortInfo[] sortInfos);
    }

    public TaskDatasource() {
        // Replaces the inherited group delegate so grouping by initiator name uses the same
        // formatted text as the initiator comparator.
        groupDelegate = new GroupDelegate<T, UUID>(this, sortDelegate, groupSortDelegate) {
            @Override
            protected Object getValueByProperty(T item, MetaPropertyPath property) {
                if (INITIATOR_NAME_PROPERTY_PATH.equals(property.toString())) {
                    return CardUserMessageHelper.getCommaSeparatedUsers(Collections.<User>singletonList(item.getInitiator()));
                }
                return super.getValueByProperty(item, property);
            }

            @Override
            protected void doSort(SortInfo<MetaPropertyPath>[] sortInfos) {
                // Ignores the passed array; the datasource's own sortInfos field drives the sort
                // through createEntityComparator.
                TaskDatasource.super.doSort();
            }
        };
    }

    @Override
    public void sort(SortInfo[] sortInfos) {
        // The event is fired only after sorting completes, so the listener sees the new order.
        super.sort(sortInfos);
        fireSortEvent(sortInfos);
    }

    @Override
    protected Comparator<T> createEntityComparator() {
        // Only the first sort criterion is considered, so sortInfos must be non-empty. Priority
        // order number and initiator name get dedicated comparators; any other path uses the
        // inherited one.
        final MetaPropertyPath propertyPath = sortInfos[0].getPropertyPath();
        String propertyPathString = propertyPath.toString();
        if (PRIORITY_ORDER_NO_PROPERTY_PATH.equals(propertyPathString)) {
            boolean asc = Order.ASC.equals(sortInfos[0].getOrder());
            return new PriorityComparator(asc);
        } else if (INITIATOR_NAME_PROPERTY_PATH.equals(propertyPathString)) {
            boolean asc = Order.ASC.equals(sortInfos[0].getOrder());
            return new TaskInitatorComparator(asc);
        }
        return super.createEntityComparator();
    }

    protected void fireSortEvent(SortInfo[] sortInfos) {
        if (sortListener != null) {
            sortListener.handleSort(sortInfos);
        }
    }

    /**
     * Orders tasks by the formatted name of their single initiator, compared as plain strings.
     * Descending order just negates the result.
     */
    protected class TaskInitatorComparator<E extends Task> extends EntityValuesComparator<E> {

        public TaskInitatorComparator(boolean asc) {
            super(asc);
        }

        @Override
        public int compare(E o1, E o2) {
            User u1 = o1.getInitiator();
            User u2 = o2.getInitiator();

            String initiatorName1 = CardUserMessageHelper.getCommaSeparatedUsers(Collections.<User>singletonList(u1));
            String initiatorName2 = CardUserMessageHelper.getCommaSeparatedUsers(Collections.<User>singletonList(u2));

            int c = initiatorName1.compareTo(initiatorName2);

            return asc ? c : -c;
        }
    }

}
