/*
 * Handles Groovy data-set scripts inside reports. Loading reads every report with the
 * "report.edit" view and walks bands down to their Groovy data sets, wrapping each as a
 * ReportScript. On export the scripts are reloaded and matched by id with the edited files.
 * Changed text is written into the data sets, each affected report's XML is regenerated, the
 * reports are committed, and each one is exported as its own zip archive.
 */
package com.telsaria.thesis.core.utils.scriptmigration;

import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.reports.ReportingApi;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.Report;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ReportScriptsMigrationHelper.NAME)
public class ReportScriptsMigrationHelper extends BaseDbStoredScriptsMigrationHelper<ReportScript> {

    public static final String NAME = "ts_ReportScriptsMigrationHelper";

    @Inject
    protected ReportingApi reportingApi;

    @Override
    public Collection<ReportScript> loadScriptsFromDb() {
        // The peek calls set the back-references from band to report and from data set to band,
        // which getScriptId and modifyDbReports follow to reach the report.
        return dataManager.load(Report.class)
                .view("report.edit")
                .list()
                .stream()
                .flatMap(r -> r.getBands().stream()
                        .peek(b -> b.setReport(r)))
                .flatMap(b -> b.getDataSets().stream()
                        .peek(d -> d.setBandDefinition(b)))
                .filter(s -> s.getType() == DataSetType.GROOVY)
                .map(ReportScript::new)
                .collect(Collectors.toList());
    }

    @Override
    public void exportScriptsModifications(Path modificationsExportDir, Map<Script, Script> modifiedScripts) throws IOException {
        // Reloading takes fresh entities, so the edits are applied to the current database state.
        Set<Report> modifiedReports = modifyDbReports(loadScriptsFromDb(), modifiedScripts);

        commitModifiedReports(modifiedReports);

        exportModifiedReports(modificationsExportDir, modifiedReports);
    }

    private Set<Report> modifyDbReports(Collection<ReportScript> reportScripts, Map<Script, Script>scriptsMap) {
        Set<Report> modifiedReports = new HashSet<>();

        for (final ReportScript scriptFromDB : reportScripts) {

            // Returning null removes the matched entry, so each edited file is applied once.
            scriptsMap.computeIfPresent(scriptFromDB, (__, modifiedScript) -> {
                if (!modifiedScript.text.equals(scriptFromDB.dataSet.getText())) {
                    scriptFromDB.dataSet.setText(modifiedScript.text);
                    modifiedReports.add(scriptFromDB.dataSet.getBandDefinition().getReport());
                }
                return null;
            });
        }

        // The stored XML is rebuilt from the changed object model so the committed report holds
        // the new script text.
        modifiedReports.forEach(r->r.setXml(reportingApi.convertToString(r)));

        return modifiedReports;
    }

    private void commitModifiedReports(Set<Report> modifiedReports) {
        dataManager.commit(new CommitContext(modifiedReports));
    }

    private void exportModifiedReports(Path modificationsExportDir, Set<Report> modifiedReports) throws IOException {
        for (Report report : modifiedReports) {
            // One archive per report, named by its code and id, so each report gets its own
            // file even when codes are missing or equal.
            Files.write(modificationsExportDir.resolve(report.getCode() + "_" + report.getId() + ".zip"),
                    reportingApi.exportReports(Collections.singletonList(report)),
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
        }
    }

    @Override
    public String getScriptsSourceName() {
        return "Reports";
    }
}
