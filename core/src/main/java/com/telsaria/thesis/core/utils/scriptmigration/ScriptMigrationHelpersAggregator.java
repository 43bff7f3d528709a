/*
 * Runs every other migration helper in turn, giving each its own subfolder named by
 * getScriptsSourceName, so one call extracts or exports all script sources.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.springframework.context.annotation.Primary;

@Primary
@ManagedBean(ScriptMigrationHelpersAggregator.NAME)
public class ScriptMigrationHelpersAggregator implements DbStoredScriptsMigrationHelper {

    public static final String NAME = "ts_ScriptMigrationHelpersAggregator";

    protected final List<DbStoredScriptsMigrationHelper> aggregatedHelpers;

    @Inject
    public ScriptMigrationHelpersAggregator(List<DbStoredScriptsMigrationHelper> migrationHelpers) {
        aggregatedHelpers = migrationHelpers
                .stream()
                .filter(h -> h != this)
                .collect(Collectors.toList());
    }

    @Override
    public void extractScriptsToFolder(Path editDir) {
        aggregatedHelpers
                .forEach(h ->
                        h.extractScriptsToFolder(editDir.resolve(h.getScriptsSourceName()))
                );
    }

    @Override
    public void exportScriptsModifications(Path editDir, Path modificationsExportDir) {
        // The same subfolder names are used on both sides, so files extracted by a helper come
        // back to that helper. An exception from one helper stops the helpers after it.
        aggregatedHelpers
                .forEach(h ->
                        h.exportScriptsModifications(
                                editDir.resolve(h.getScriptsSourceName()),
                                modificationsExportDir.resolve(h.getScriptsSourceName())
                        )
                );
    }

    @Override
    public String getScriptsSourceName() {
        return "Aggregated";
    }
}
