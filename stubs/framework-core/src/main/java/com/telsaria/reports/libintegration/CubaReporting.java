/* Stand-in for the framework (reports): the reporting engine of the core tier, written from the project's callers. */
package com.telsaria.reports.libintegration;

import com.telsaria.yarg.loaders.factory.ReportLoaderFactory;
import com.telsaria.yarg.reporting.DataExtractorImpl;

/** The engine that fills and formats reports, with its data loaders and data extractor. */
public class CubaReporting {

    protected ReportLoaderFactory loaderFactory;

    protected DataExtractorImpl dataExtractor;
}
