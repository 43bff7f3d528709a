/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.global;

import java.io.Serializable;
import java.util.*;

/** What a full-text search found, by entity name. */
public class SearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String searchTerm;
    private final Map<String, Set<SearchResultEntry>> entries = new LinkedHashMap<>();

    public SearchResult(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    /** Adds what was found in an entity instance. */
    public void addEntry(SearchResultEntry entry) {
        entries.computeIfAbsent(entry.getEntityName(), name -> new LinkedHashSet<>()).add(entry);
    }

    public Set<SearchResultEntry> getEntriesByEntityName(String entityName) {
        return entries.getOrDefault(entityName, Collections.emptySet());
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The names of the entities with entries, in the order found. */
    public Set<String> getEntityNames() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    /** The entries of every entity. */
    public Set<SearchResultEntry> getAllEntries() {
        Set<SearchResultEntry> all = new LinkedHashSet<>();
        for (Set<SearchResultEntry> set : entries.values()) {
            all.addAll(set);
        }
        return all;
    }
}
