/* Stand-in for the framework's GUI tier (reports add-on), written from the project's callers; not the maker's code. */
package com.telsaria.reports.gui;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.reports.app.service.ReportService;
import com.telsaria.reports.entity.Report;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** Runs a report through the report service and hands the document to the user's browser. */
@org.springframework.stereotype.Component(ReportGuiManager.NAME)
public class ReportGuiManager {

    public static final String NAME = "report_ReportGuiManager";

    protected ReportService reportService() {
        return AppBeans.get(ReportService.NAME);
    }

    /** The document the report makes for the parameters (with the template of that code, or the default). */
    public ReportOutputDocument getReportResult(Report report, Map<String, Object> params, String templateCode) {
        return templateCode == null ? reportService().createReport(report, params)
                : reportService().createReport(report, templateCode, params);
    }

    public void printReport(Report report, Map<String, Object> params) {
        printReport(report, params, null, null);
    }

    /** Makes the report and shows it under the output file name (or the document's own). */
    public void printReport(Report report, Map<String, Object> params, String templateCode, String outputFileName) {
        ReportOutputDocument document = getReportResult(report, params, templateCode);
        String name = StringUtils.isNotBlank(outputFileName) ? outputFileName : document.getDocumentName();
        String ext = name == null || !name.contains(".") ? null : name.substring(name.lastIndexOf('.') + 1);
        ExportFormat format = ExportFormat.getByExtension(ext);
        ExportDisplay exportDisplay = AppBeans.get(ExportDisplay.NAME);
        exportDisplay.show(new ByteArrayDataProvider(document.getContent()), name,
                format == null ? ExportFormat.OCTET_STREAM : format);
    }

    /** Makes the report once per entity, each with the entity under the parameter alias. */
    public void bulkPrint(Report report, String alias, Collection<?> entities) {
        for (Object entity : entities) {
            Map<String, Object> params = new HashMap<>();
            params.put(alias, entity);
            printReport(report, params);
        }
    }
}
