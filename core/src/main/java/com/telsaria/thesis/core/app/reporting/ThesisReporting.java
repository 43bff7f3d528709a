/*
 * Reporting entry point whose data extractor is built from the first non-null loader factory, so
 * empty bands get no placeholder row.
 */
package com.telsaria.thesis.core.app.reporting;

import com.telsaria.reports.libintegration.CubaReporting;
import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;

public class ThesisReporting extends CubaReporting {

    public void setLoaderFactory(ReportLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
        // An existing extractor is kept, so setting a new factory later does not rebuild it.
        if (loaderFactory != null && dataExtractor == null) {
            dataExtractor = new ThesisDataExtractor(loaderFactory);
        }
    }
}
