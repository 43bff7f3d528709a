/*
 * Spring application event for an entry removed from a named Hazelcast map, carrying the raw entry
 * event.
 */
package com.telsaria.thesis.core.hazelcast.listener;

import com.hazelcast.core.EntryEvent;

public class HazelcastMapEntryRemovedEvent extends HazelcastMapEvent {

    public HazelcastMapEntryRemovedEvent(String mapName, EntryEvent<Object, Object> entryEvent) {
        super(mapName, entryEvent);
    }
}
