/* Stand-in for the framework (yarg): the extractor of a report's band data, written from the project's callers. */
package com.telsaria.yarg.reporting;

import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;

/**
 * Fills the report's bands through the data loaders of the factory; with putEmptyRowIfNoDataSelected a band
 * whose queries select nothing still gets one empty row (so its template part is printed once).
 */
public class DataExtractorImpl {

    protected final ReportLoaderFactory loaderFactory;
    protected boolean putEmptyRowIfNoDataSelected = true;

    public DataExtractorImpl(ReportLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    public void setPutEmptyRowIfNoDataSelected(boolean putEmptyRowIfNoDataSelected) {
        this.putEmptyRowIfNoDataSelected = putEmptyRowIfNoDataSelected;
    }
}
