/*
 * Extends the reporting bean in two ways: report XML maps to TsReport, and Office documents built
 * for a Card are stamped with the card id. The constructor swaps in a converter whose XStream
 * aliases "report" to TsReport, maps Role fields to the metadata class of TsRole and leaves four
 * fields out. createReportDocument lets the parent build the document and then, for a Card entity
 * and an editable output type, goes through createTempFile. The file gets a property holding the
 * card id, and its bytes become the document content before the file is deleted.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.reports.ReportingBean;
import com.telsaria.reports.converter.XStreamConverter;
import com.telsaria.reports.entity.ReportRunParams;
import com.telsaria.thesis.core.entity.TsReport;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.yarg.exception.ReportFormattingException;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import com.telsaria.yarg.structure.ReportOutputType;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThesisReportingBean extends ReportingBean {

    @Inject
    protected ThesisFileStorageService fileStorageService;

    public ThesisReportingBean() {
        super();

        xStreamConverter = new XStreamConverter() {
            @Override
            protected XStream createXStream() {
                XStream xStream = super.createXStream();
                xStream.alias("report", TsReport.class);
                xStream.addDefaultImplementation(AppBeans.get(Metadata.class).getClassNN(TsRole.class).getJavaClass(), Role.class);
                xStream.omitField(TsReport.class, "xml");
                xStream.omitField(TsReport.class, "deleteTs");
                xStream.omitField(TsReport.class, "deletedBy");
                xStream.omitField(TsReport.class, "overwriteByInit");
                return xStream;
            }
        };
    }

    /**
     * Static, so every instance shares it. It gives each temp file prefix a distinct number, for
     * example document1 and then document2.
     */
    private static AtomicLong counter = new AtomicLong();

    /**
     * Instance field; createReportDocument keeps its temp file reference in a local variable so
     * concurrent report runs on one bean do not share it.
     */
    protected File temporaryFile;

    protected Log log = LogFactory.getLog(ThesisReportingBean.class);

    @Override
    protected ReportOutputDocument createReportDocument(ReportRunParams reportRunParams) {
        Map<String, Object> params = reportRunParams.getParams();
        ReportOutputDocument result = super.createReportDocument(reportRunParams);

        // The instanceof test is false for null, and any other entity or output type returns the
        // parent's document unchanged.
        if (params.get("entity") != null && params.get("entity") instanceof Card &&
                isReportingOutputTypeEditable(result.getReportOutputType())) {
            File temporaryFile = null;
            try {
                Card card = (Card) params.get("entity");
                temporaryFile = createTempFile(result);
                if (card != null) {
                    fileStorageService.addPropertyToFile(temporaryFile, "", card.getId().toString(), result.getReportOutputType().getId());
                }
                Path path = Paths.get(temporaryFile.getPath());

                // The content is replaced only after the property has been added. If an
                // IOException occurs, it is logged and the document keeps the content built by the
                // parent. The finally block deletes the file in every case, including a null
                // reference when createTempFile threw.
                result.setContent(Files.readAllBytes(path));
            } catch (IOException e) {
                log.error(e.getMessage());
            } finally {
                FileUtils.deleteQuietly(temporaryFile);
            }
        }
        return result;
    }

    private boolean isReportingOutputTypeEditable(ReportOutputType type) {
        return type.equals(ReportOutputType.docx) ||
                type.equals(ReportOutputType.xlsx) ||
                type.equals(ReportOutputType.doc) ||
                type.equals(ReportOutputType.xls);
    }

    protected File createTempFile(ReportOutputDocument document) {
        try {
            // File.createTempFile needs a prefix of at least three characters, which "document"
            // already provides. The suffix is a dot followed by the output type's id.
            String tempFileName = String.format("document%s", counter.incrementAndGet());
            String tempFileExt = "." + document.getReportOutputType().getId();

            File temporaryFile = File.createTempFile(tempFileName, tempFileExt);

            FileUtils.writeByteArrayToFile(temporaryFile, document.getContent());

            return temporaryFile;
        } catch (IOException e) {
            // Any I/O failure here becomes an unchecked ReportFormattingException, which the
            // caller's IOException handler does not catch.
            throw new ReportFormattingException("Could not create temporary file", e);
        }
    }
}
