/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.app;

/** Full-text search service; implemented by the core tier. */
public interface FtsService {

    String NAME = "cuba_FtsService";

    boolean isEntityIndexed(String entityName);
}
