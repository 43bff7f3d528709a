/*
 * Report data extractor that leaves a band with no rows when its query selects nothing, rather
 * than adding an empty row.
 */
package com.telsaria.thesis.core.app.reporting;

import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;
import com.telsaria.yarg.reporting.DataExtractorImpl;

public class ThesisDataExtractor extends DataExtractorImpl {
    public ThesisDataExtractor(ReportLoaderFactory loaderFactory) {
        super(loaderFactory);
        setPutEmptyRowIfNoDataSelected(false);
    }
}
