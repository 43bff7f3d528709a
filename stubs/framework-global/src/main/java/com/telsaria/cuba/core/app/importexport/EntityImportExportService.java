/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.importexport;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;

/** Imports entity instances exported as JSON (or as a ZIP holding that JSON), as the import view says. */
public interface EntityImportExportService {

    String NAME = "cuba_EntityImportExportService";

    Collection<Entity> importEntitiesFromJSON(String json, EntityImportView view);

    Collection<Entity> importEntitiesFromZIP(byte[] zipBytes, EntityImportView view);
}
