/*
 * Base Spring application event pairing a Hazelcast map name with the entry event raised for that
 * map.
 */
package com.telsaria.thesis.core.hazelcast.listener;

import com.hazelcast.core.EntryEvent;

import org.springframework.context.ApplicationEvent;

public class HazelcastMapEvent extends ApplicationEvent {

    protected String mapName;
    protected EntryEvent<Object, Object> entryEvent;

    public HazelcastMapEvent(String mapName, EntryEvent<Object, Object> entryEvent) {
        // The map name is also the event source; setMapName later changes only the field, not what
        // getSource() returns.
        super(mapName);
        this.mapName = mapName;
        this.entryEvent = entryEvent;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public EntryEvent<Object, Object> getEntryEvent() {
        return entryEvent;
    }

    public void setEntryEvent(EntryEvent<Object, Object> entryEvent) {
        this.entryEvent = entryEvent;
    }
}
