/*
 * Column generator base that builds one cell component per table row and reuses it when the table
 * asks again for the same entity id. Subclasses supply only createComponent, and getMap exposes
 * the cache so callers can reach components already built, keyed by row id.
 */
package com.telsaria.thesis.web.ui.taskgrouptask;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.core.entity.TaskGroupTask;

import java.util.HashMap;
import java.util.UUID;

public abstract class TaskGroupTaskColumnGenerator implements Table.ColumnGenerator {

    /**
     * Holds the component most recently returned by generateCell, whether it came from the cache
     * or was just built.
     */
    protected Component component;

    protected HashMap<UUID, Component> map = new HashMap<>();

    @Override
    public Component generateCell(Entity entity) {
        // Entity ids are assumed to be UUIDs; the cast fails for any other id type.
        UUID uuid = (UUID) entity.getId();
        component = map.get(uuid);
        if (component != null){
            return component;
        }
        TaskGroupTask taskGroupTask = (TaskGroupTask) entity;
        component = createComponent(taskGroupTask);
        map.put(uuid, component);

        return component;
    }

    protected abstract Component createComponent(TaskGroupTask taskGroupTask);

    public HashMap<UUID, Component> getMap() {
        return map;
    }
}
