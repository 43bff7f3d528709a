/*
 * Finds report definitions stored as nested zip archives: each entry of an outer archive is itself
 * a zip holding one report, whose structure file is parsed with the reporting API.
 * getDefaultThesisReport lists the configured reports directory through getReportsArchives and
 * passes each file's bytes to getReportIdsFromZip to collect report ids. filter walks an outer
 * archive the same way and builds a new archive holding only the entries whose parsed report
 * passes a predicate. Both readers share isReportsStructureFile to pick the structure file inside
 * an inner archive.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.reports.ReportingApi;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.exception.ReportingException;
import com.telsaria.thesis.core.config.DeploymentConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_ThesisReportWorker")
public class ThesisReportWorkerBean implements ThesisReportWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected ReportingApi reportingApi;

    @Inject
    protected Configuration configuration;

    protected Log log = LogFactory.getLog(ThesisReportWorkerBean.class);

    @Override
    public List<UUID> getDefaultThesisReport() {
        // The directory check in getReportsArchives runs outside the try block, so a missing
        // directory throws to the caller. A failure on a single archive is only logged and the
        // loop moves on, so the result holds the ids from the archives that could be read, and an
        // empty directory gives an empty list.
        DeploymentConfig deploymentConfig = configuration.getConfig(DeploymentConfig.class);
        List<File> filesList = getReportsArchives(deploymentConfig.getReportsDir());
        List<UUID> reportIds = new ArrayList<>();

        for (File file : filesList) {
            try(FileInputStream fis = new FileInputStream(file)) {
                byte[] zipBytes = IOUtils.toByteArray(fis);
                reportIds.addAll(getReportIdsFromZip(zipBytes));
            } catch (Exception e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }
        return reportIds;
    }

    @Override
    public List<File> getReportsArchives(String reportsDirPath) {
        File reportsDir = new File(reportsDirPath);
        if (!reportsDir.exists()) {
            throw new RuntimeException("Reports dir " + reportsDirPath + " does not exist");
        }
        // listFiles returns null when the path is not a directory or cannot be read, and that case
        // becomes an empty list. Subdirectories are returned too and then fail in the caller's
        // FileInputStream, where they are logged.
        File[] reportsFiles = reportsDir.listFiles();
        return reportsFiles != null ? Lists.newArrayList(reportsFiles) : Lists.newArrayList();
    }

    @Override
    public byte[] filter(byte[] input, Predicate<Report> predicate) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input);

        ZipArchiveInputStream archiveReader = new ZipArchiveInputStream(byteArrayInputStream);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ZipArchiveOutputStream zipOutputStream = null;
        ZipArchiveEntry zipArchiveEntry;
        while ((zipArchiveEntry = archiveReader.getNextZipEntry()) != null) {
            byte[] buffer = IOUtils.toByteArray(archiveReader);
            ByteArrayInputStream entryBytesStream = new ByteArrayInputStream(buffer);
            ZipArchiveInputStream entryArchiveReader = new ZipArchiveInputStream(entryBytesStream);

            Report report = null;
            boolean isReportNeedUpdate = false;
            ZipArchiveEntry archiveEntry;
            // The scan stops once a structure file has been parsed, so only the first matching
            // inner entry decides.
            while ((archiveEntry = entryArchiveReader.getNextZipEntry()) != null
                    && report == null)
            {
                if (isReportsStructureFile(archiveEntry.getName())) {
                    // new String without a charset decodes the XML with the platform default
                    // encoding.
                    String xml = new String(IOUtils.toByteArray(entryArchiveReader));
                    report = reportingApi.convertToReport(xml);
                    isReportNeedUpdate = predicate.test(report);
                }
            }

            if (isReportNeedUpdate) {
                // One output stream is opened on the byte buffer for the first kept entry and
                // shared by all later kept entries, so the result is a single archive.
                try {
                    if (zipOutputStream == null) {
                        zipOutputStream = new ZipArchiveOutputStream(byteArrayOutputStream);
                    }
                    ZipArchiveEntry newEntry = new ZipArchiveEntry(zipArchiveEntry.getName());
                    // The method and encoding are set before each putArchiveEntry, so they apply
                    // to every entry written from then on.
                    zipOutputStream.setMethod(ZipEntry.DEFLATED);
                    zipOutputStream.setEncoding("CP866");
                    zipOutputStream.putArchiveEntry(newEntry);
                    zipOutputStream.write(buffer);
                    zipOutputStream.closeArchiveEntry();
                } catch (IOException e) {
                    throw new ReportingException(e);
                }
            }

            entryBytesStream.close();
        }
        // Closing writes the archive's central directory, and without it the bytes would not form
        // a readable archive. If no entry was kept, the stream was never opened and the method
        // returns an empty byte array rather than an empty archive.
        if (zipOutputStream != null) {
            try {
                zipOutputStream.close();
            } catch (IOException e) {
                throw new ReportingException(e);
            }
        }
        byteArrayInputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public List<UUID> getReportIdsFromZip(byte[] zipBytes) throws IOException {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(zipBytes);

        ZipArchiveInputStream archiveReader = new ZipArchiveInputStream(byteArrayInputStream);
        List<UUID> reportIds = new ArrayList<>();

        while (archiveReader.getNextZipEntry() != null) {
            byte[] buffer = IOUtils.toByteArray(archiveReader);

            ByteArrayInputStream entryBytesStream = new ByteArrayInputStream(buffer);
            ZipArchiveInputStream entryArchiveReader = new ZipArchiveInputStream(entryBytesStream);

            Report report = null;
            ZipArchiveEntry archiveEntry;
            while ((archiveEntry = entryArchiveReader.getNextZipEntry()) != null
                    && report == null)
            {
                if (isReportsStructureFile(archiveEntry.getName())) {
                    String xml = new String(IOUtils.toByteArray(entryArchiveReader));
                    report = reportingApi.convertToReport(xml);
                    reportIds.add(report.getId());
                }
            }
            entryBytesStream.close();
        }
        byteArrayInputStream.close();

        return reportIds;
    }

    /**
     * Only an exact, case-sensitive match counts, so a name with a folder path such as
     * "x/report.xml" is not a structure file.
     */
    protected boolean isReportsStructureFile(String name) {
        return name.equals("report.xml") || name.equals("report.structure");
    }
}
