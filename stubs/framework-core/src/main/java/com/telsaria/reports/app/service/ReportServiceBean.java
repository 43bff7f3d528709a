/* Stand-in for the framework (reports core tier): the report service, written from the project's callers. */
package com.telsaria.reports.app.service;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.reports.ReportingBean;
import com.telsaria.reports.entity.Report;
import com.telsaria.yarg.exception.ReportFormattingException;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import javax.inject.Named;
import java.util.Map;

/**
 * {@link ReportService}: runs a report in the middleware through the reporting bean; a report given without its
 * structure (as a list loads it) is run with the structure stored in the database. The document goes back as a
 * serializable one.
 */
@Service(ReportService.NAME)
public class ReportServiceBean implements ReportService {

    @Inject
    @Named("report_ReportingBean")
    protected ReportingBean reportingBean;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected TimeSource timeSource;

    @Override
    public ReportOutputDocument createReport(Report report, Map<String, Object> params) {
        return createReport(report, null, params);
    }

    @Override
    public ReportOutputDocument createReport(Report report, String templateCode, Map<String, Object> params) {
        return reportingBean.createReport(withStructure(report), templateCode, params);
    }

    @Override
    public FileDescriptor createAndSaveReport(Report report, Map<String, Object> params, String fileName) {
        ReportOutputDocument document = createReport(report, params);
        FileDescriptor file = metadata.create(FileDescriptor.class);
        file.setName(fileName);
        file.setExtension(document.getReportOutputType().getId());
        file.setSize((long) document.getContent().length);
        file.setCreateDate(timeSource.currentTimestamp());
        try {
            fileStorageAPI.saveFile(file, document.getContent());
        } catch (FileStorageException e) {
            throw new ReportFormattingException("Unable to save the report's file " + fileName, e);
        }
        persistence.runInTransaction(em -> em.persist(file));
        return file;
    }

    protected Report withStructure(Report report) {
        if (report.getTemplates().isEmpty() && report.getBands().isEmpty() && report.getId() != null) {
            Report stored = persistence.callInTransaction(em -> em.find(Report.class, report.getId()));
            if (stored != null) {
                reportingBean.loadStructure(stored);
                return stored;
            }
        }
        return report;
    }
}
