/*
 * Spring application event for an entry added to a named Hazelcast map, carrying the raw entry
 * event.
 */
package com.telsaria.thesis.core.hazelcast.listener;

import com.hazelcast.core.EntryEvent;

public class HazelcastMapEntryAddedEvent extends HazelcastMapEvent {

    public HazelcastMapEntryAddedEvent(String mapName, EntryEvent<Object, Object> entryEvent) {
        super(mapName, entryEvent);
    }
}
