/*
 * Spring application event for an entry updated in a named Hazelcast map, carrying the raw entry
 * event.
 */
package com.telsaria.thesis.core.hazelcast.listener;

import com.hazelcast.core.EntryEvent;

public class HazelcastMapEntryUpdatedEvent extends HazelcastMapEvent {

    public HazelcastMapEntryUpdatedEvent(String mapName, EntryEvent<Object, Object> entryEvent) {
        super(mapName, entryEvent);
    }
}
