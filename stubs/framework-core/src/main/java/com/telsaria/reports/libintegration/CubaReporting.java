/* Stand-in for the framework (reports): the reporting engine of the core tier, written from the project's callers. */
package com.telsaria.reports.libintegration;

import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.yarg.exception.ReportFormattingException;
import com.telsaria.yarg.formatters.factory.FormatterFactoryInput;
import com.telsaria.yarg.formatters.impl.DocxFormatter;
import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;
import com.telsaria.yarg.reporting.DataExtractorImpl;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import com.telsaria.yarg.reporting.ReportOutputDocumentImpl;
import com.telsaria.yarg.structure.BandData;
import com.telsaria.yarg.structure.ReportOutputType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;

/** The engine that fills and formats reports, with its data loaders and data extractor. */
public class CubaReporting {

    protected ReportLoaderFactory loaderFactory;

    protected DataExtractorImpl dataExtractor;

    /**
     * Loads the report's bands with the run's parameters and fills the template with them. The document keeps
     * the template's format (DOCX, through docx4j); a template whose output type asks for another format fails.
     */
    public ReportOutputDocument runReport(Report report, ReportTemplate template, Map<String, Object> params) {
        String ext = template.getExt().toLowerCase(Locale.ROOT);
        if (template.getReportOutputType() != null && !template.getReportOutputType().getId().equals(ext)) {
            throw new ReportFormattingException(String.format("Template %s can not be output as %s",
                    template.getName(), template.getReportOutputType().getId()));
        }
        if (!"docx".equals(ext)) {
            throw new ReportFormattingException("No formatter for templates of type " + ext);
        }
        if (loaderFactory == null) {
            loaderFactory = new CubaReportLoaderFactory();
        }
        if (dataExtractor == null) {
            dataExtractor = new DataExtractorImpl(loaderFactory);
        }
        BandData rootBand = new BandData(BandData.ROOT_BAND_NAME, null);
        dataExtractor.extractData(report.getBands(), params, rootBand);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new DocxFormatter(new FormatterFactoryInput(ext, rootBand, new ByteArrayInputStream(template.getContent()),
                output)).renderDocument();
        return new ReportOutputDocumentImpl(report.getName() + "." + ext, output.toByteArray(),
                new ReportOutputType(ext));
    }
}
