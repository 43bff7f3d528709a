/*
 * Holds an ordered in-memory collection of entities that never loads from storage and never sorts,
 * so its order changes only through insertion and the move methods. moveToHead and moveToTail
 * shift an entity one step by swapping it with its neighbour. swapElements rebuilds the data in
 * the new order and fires a REFRESH event. isInSwap turns swaps that start while another swap is
 * in progress, for example from a listener, into no-ops.
 */
package com.telsaria.thesis.web.ui.common.cardroles;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TsOtherUserGroupsDataSource extends CollectionDatasourceImpl<StandardEntity, UUID> {
    protected boolean isInSwap;

    @Override
    protected void loadData(Map params) {
        // Loading only clears the data, so entities must be added directly.
        data.clear();
    }

    @Override
    protected void doSort() {
        //do nothing
    }

    protected void swapElements(int prevEntityIndex, int nextEntityIndex) {
        if (!isInSwap && (prevEntityIndex != -1) && (nextEntityIndex != -1)) {
            isInSwap = true;

            // Because the data is keyed by id in insertion order, the swap copies the values,
            // clears the data and reinserts them in the swapped order.
            List<StandardEntity> list = new ArrayList<StandardEntity>(data.values());
            data.clear();

            StandardEntity prevEntity = list.get(prevEntityIndex);

            list.set(prevEntityIndex, list.get(nextEntityIndex));
            list.set(nextEntityIndex, prevEntity);

            for (StandardEntity entity : list) {
                data.put(entity.getId(), entity);
            }
            fireCollectionChanged(CollectionDatasource.Operation.REFRESH, list);

            isInSwap = false;
        }
    }

    public void moveToHead(Entity entity) {
        if (entity != null) {
            // indexOf gives -1 for an absent entity, so index > 0 rules out both the first
            // position and a missing entity; index 3 swaps positions 2 and 3.
            int index = data.indexOf(entity.getId());
            if (index > 0) {
                swapElements(index - 1, index);
            }
        }
    }

    public void moveToTail(Entity entity) {
        if (entity != null) {
            int index = data.indexOf(entity.getId());
            // An absent entity (-1) passes this check, but the -1 guard in swapElements then
            // rejects it; with empty data -1 < -1 is false and nothing happens.
            if (index < (data.size() - 1)) {
                swapElements(index, index + 1);
            }
        }
    }
}
