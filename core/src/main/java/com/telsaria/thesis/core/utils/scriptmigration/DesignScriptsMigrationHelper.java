/*
 * Handles scripts stored in workflow design scripts. Loading reads every DesignScript with
 * non-null content, together with its design, and wraps each as a ProcessScript. On export the
 * scripts are reloaded from the database and compared by id with the edited ones. Content that
 * differs is written into the entity and committed. Each design owning a changed script is then
 * exported as "<design name>.zip" into the export folder.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.workflow.core.app.design.DesignerWorkerAPI;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignScript;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(DesignScriptsMigrationHelper.NAME)
public class DesignScriptsMigrationHelper extends BaseDbStoredScriptsMigrationHelper<ProcessScript> {

    public static final String NAME = "ts_DesignScriptsMigrationHelper";

    @Inject
    protected DesignerWorkerAPI designerWorkerAPI;

    @Override
    public Collection<ProcessScript> loadScriptsFromDb() {
        // The view pulls in the design, which getScriptId needs for the design name.
        return dataManager.load(DesignScript.class)
                .query("select s from wf$DesignScript s" +
                        "    where s.content is not null")
                .view(viewBuilder -> viewBuilder
                        .addView("_local")
                        .add("design", "_local")
                )
                .list()
                .stream()
                .map(ProcessScript::new)
                .collect(Collectors.toList());
    }

    @Override
    protected void exportScriptsModifications(Path modificationsExportDir, Map<Script, Script> scriptsMap) throws IOException, FileStorageException {
        Set<DesignScript> modifiedScripts = new HashSet<>();

        for (ProcessScript script : loadScriptsFromDb()) {
            // Returning null removes the matched entry, so a second database script with the same
            // id finds no edit to apply.
            scriptsMap.computeIfPresent(script, (__, modifiedScript) -> {

                // Only scripts whose text really changed are committed and exported; unchanged
                // files leave the database untouched.
                if (!modifiedScript.text.equals(script.designScript.getContent())) {
                    script.designScript.setContent(modifiedScript.text);
                    modifiedScripts.add(script.designScript);
                }

                return null;
            });
        }

        dataManager.commit(new CommitContext(modifiedScripts));

        try (Transaction tx = persistence.getTransaction()) {
            // Collecting to a set exports a design once even when several of its scripts changed;
            // designs with equal names write the same zip file.
            for (Design design : modifiedScripts.stream().map(DesignScript::getDesign).collect(Collectors.toSet())) {
                Files.write(modificationsExportDir.resolve(design.getName() + ".zip"),
                        designerWorkerAPI.exportDesign(design),
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            }

            tx.commit();
        }
    }

    @Override
    public String getScriptsSourceName() {
        return "Designs";
    }

}
