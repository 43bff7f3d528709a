/*
 * Moves database-stored scripts into an edit folder and exports edited ones back;
 * getScriptsSourceName names each helper's subfolder.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import java.nio.file.Path;

public interface DbStoredScriptsMigrationHelper {
    void extractScriptsToFolder(Path editDir);

    void exportScriptsModifications(Path editDir, Path modificationsExportDir);

    String getScriptsSourceName();
}
