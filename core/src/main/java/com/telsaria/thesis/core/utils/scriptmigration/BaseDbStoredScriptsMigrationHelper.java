/*
 * Moves database-stored Groovy scripts into editable files and carries the edits back.
 * extractScriptsToFolder writes each script the subclass loads to "<id>.groovy" in the edit
 * folder. exportScriptsModifications walks the edit folder, turns every regular file into a Script
 * named by its base file name, and passes them to the subclass as a map from each script to
 * itself. Because Script equality rests on id alone, a script loaded from the database finds its
 * edited counterpart in that map. Checked exceptions are rethrown unchecked.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.ReflectionUtils;

public abstract class BaseDbStoredScriptsMigrationHelper<T extends Script> implements DbStoredScriptsMigrationHelper {

    @Inject
    protected Persistence persistence;
    @Inject
    protected DataManager dataManager;

    @Override
    public void extractScriptsToFolder(Path editDir)  {
        try {
            Files.createDirectories(editDir);

            for (T script : loadScriptsFromDb()) {
                // Ids are already reduced to file-name characters, so two scripts whose ids reduce
                // to the same string write the same file and the later one wins.
                Path scriptFile = editDir.resolve(script.id + ".groovy");
                // getBytes here and new String on reading both use the platform charset, so text
                // round-trips on the same JVM.
                Files.write(scriptFile, script.getText().getBytes(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            }

        } catch (Exception e) {
            ReflectionUtils.rethrowRuntimeException(e);
        }
    }

    @Override
    public void exportScriptsModifications(Path editDir, Path modificationsExportDir) {
        try {
            Files.createDirectories(modificationsExportDir);
            // Collectors.toMap throws IllegalStateException if two files share a base name, for
            // example in different subfolders.
            exportScriptsModifications(modificationsExportDir,
                    loadScriptsFromEditDirectory(editDir).stream().collect(Collectors.toMap(Function.identity(), Function.identity())));
        } catch (Exception e) {
            ReflectionUtils.rethrowRuntimeException(e);
        }
    }

    protected List<Script> loadScriptsFromEditDirectory(Path editDir) throws IOException {
        List<Script> scripts = new ArrayList<>();
        Files.walkFileTree(editDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (Files.isRegularFile(file)) {
                    // The base name drops the extension, so "Sales___Header.groovy" yields id
                    // "Sales___Header" and matches the database script it came from.
                    scripts.add(new Script(new String(Files.readAllBytes(file)), FilenameUtils.getBaseName(file.getFileName().toString())));
                }

                return FileVisitResult.CONTINUE;
            }
        });
        return scripts;
    }

    protected abstract Collection<? extends T> loadScriptsFromDb();

    protected abstract void exportScriptsModifications(Path modificationsExportDir, Map<Script, Script> scriptsMap) throws IOException, FileStorageException;
}
