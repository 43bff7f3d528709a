/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.app;

/** Full-text search service; implemented by the core tier. */
public interface FtsService {

    String NAME = "cuba_FtsService";

    boolean isEntityIndexed(String entityName);

    /** Searches the given entities for the text. */
    com.telsaria.fts.global.SearchResult search(String searchTerm, java.util.List<String> entityNames);

    /** The caption of a property a hit was found in, for showing. */
    String getHitPropertyCaption(String entityName, String hitProperty);

    /** The names of the entity and of the entities extending it. */
    java.util.List<String> collectEntityHierarchyNames(String entityName);
}
