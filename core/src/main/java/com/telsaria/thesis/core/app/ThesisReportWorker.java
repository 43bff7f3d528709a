/*
 * Contract, registered under NAME, for report helpers. It covers default report ids, report
 * archive files under a directory path, report ids read from zip bytes, and filtering zipped
 * reports with a Report predicate.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.reports.entity.Report;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public interface ThesisReportWorker {

    String NAME = "thesis_ThesisReportWorker";

    List<UUID> getDefaultThesisReport();

    List<File> getReportsArchives(String dirPath) throws RuntimeException;

    List<UUID> getReportIdsFromZip(byte[] zipBytes) throws IOException;

    byte[] filter(byte[] zipBytes, java.util.function.Predicate<Report> filter) throws IOException;

}
