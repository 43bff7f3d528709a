/* Stand-in for the framework (reports core tier): the run of a report, written from the project's callers. */
package com.telsaria.reports;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.reports.converter.XStreamConverter;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportRunParams;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.libintegration.CubaReporting;
import com.telsaria.yarg.exception.ReportFormattingException;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import org.springframework.beans.factory.annotation.Autowired;

import javax.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Runs reports: the run's template (else the report's default one, else its only one) is filled with the bands
 * the reporting engine loads for the run's parameters. A report's structure (bands, templates, parameters) is kept
 * as its XML; reports go in and out as a zip of a zip per report.
 */
public class ReportingBean implements ReportingApi {

    /** Reads and writes the report's XML form. */
    protected XStreamConverter xStreamConverter;

    protected CubaReporting reporting = new CubaReporting();

    @Inject
    protected Persistence persistence;

    public ReportingBean() {
        xStreamConverter = new XStreamConverter();
    }

    /** The engine configured in the application (a subclass with its own loaders), where one is. */
    @Autowired(required = false)
    public void setReporting(CubaReporting reporting) {
        this.reporting = reporting;
    }

    /** The report's document for the parameters, from the template of that code (none: the default one). */
    public ReportOutputDocument createReport(Report report, String templateCode, Map<String, Object> params) {
        ReportTemplate template = null;
        for (ReportTemplate t : report.getTemplates()) {
            if (templateCode != null && templateCode.equals(t.getCode())) {
                template = t;
            }
        }
        if (templateCode != null && template == null) {
            throw new ReportFormattingException("No template " + templateCode + " in report " + report.getName());
        }
        return createReportDocument(new ReportRunParams().setReport(report).setReportTemplate(template)
                .setParams(params == null ? new HashMap<>() : params));
    }

    protected ReportOutputDocument createReportDocument(ReportRunParams reportRunParams) {
        Report report = reportRunParams.getReport();
        ReportTemplate template = reportRunParams.getReportTemplate();
        if (template == null) {
            template = report.getDefaultTemplate();
        }
        if (template == null && report.getTemplates().size() == 1) {
            template = report.getTemplates().get(0);
        }
        if (template == null) {
            throw new ReportFormattingException("No template to run report " + report.getName());
        }
        return reporting.runReport(report, template, new HashMap<>(reportRunParams.getParams()));
    }

    @Override
    public String convertToString(Report report) {
        return xStreamConverter.convertToString(report);
    }

    @Override
    public Report convertToReport(String xml) {
        return xStreamConverter.convertToReport(xml);
    }

    /** A zip of an entry per report, itself a zip of the report's XML as {@code report.structure}. */
    @Override
    public byte[] exportReports(Collection<Report> reports) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Report report : reports) {
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                try (ZipOutputStream inner = new ZipOutputStream(entry)) {
                    inner.putNextEntry(new ZipEntry("report.structure"));
                    inner.write((report.getXml() != null ? report.getXml() : convertToString(report)).getBytes(StandardCharsets.UTF_8));
                    inner.closeEntry();
                }
                zip.putNextEntry(new ZipEntry(report.getId() + ".zip"));
                zip.write(entry.toByteArray());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new ReportFormattingException("Unable to export reports", e);
        }
        return out.toByteArray();
    }

    /**
     * Stores the reports of such a zip (as the deployer's archives hold them: an entry per report, a zip holding
     * its XML as {@code report.structure} or {@code report.xml}), a report of a stored id replacing it.
     */
    @Override
    public Collection<Report> importReports(byte[] zipBytes) {
        List<Report> reports = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ZipInputStream inner = new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes()));
                for (ZipEntry file = inner.getNextEntry(); file != null; file = inner.getNextEntry()) {
                    if (file.getName().equals("report.structure") || file.getName().equals("report.xml")) {
                        Report report = convertToReport(new String(inner.readAllBytes(), StandardCharsets.UTF_8));
                        report.setXml(convertToString(report));
                        reports.add(report);
                    }
                }
            }
        } catch (IOException e) {
            throw new ReportFormattingException("Unable to import reports", e);
        }
        Transaction tx = persistence.getTransaction();
        try {
            reports.forEach(persistence.getEntityManager()::merge);
            tx.commit();
        } finally {
            tx.end();
        }
        return reports;
    }

    /** Puts into the report read from the database the structure its XML holds (where it has none yet). */
    public void loadStructure(Report report) {
        if (report.getXml() == null || !report.getTemplates().isEmpty() || !report.getBands().isEmpty()) {
            return;
        }
        Report stored = convertToReport(report.getXml());
        report.setBands(stored.getBands());
        report.getBands().forEach(band -> band.setReport(report));
        report.setTemplates(stored.getTemplates());
        report.getTemplates().forEach(template -> template.setReport(report));
        if (report.getDefaultTemplate() == null) {
            report.setDefaultTemplate(stored.getDefaultTemplate());
        }
        report.setInputParameters(stored.getInputParameters());
        report.getInputParameters().forEach(parameter -> parameter.setReport(report));
        report.setGroup(stored.getGroup());
    }
}
