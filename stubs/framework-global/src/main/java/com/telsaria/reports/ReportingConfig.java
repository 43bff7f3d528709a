/* Stand-in for the framework (reports): the reporting settings, written from the project's callers. */
package com.telsaria.reports;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;

/** Reporting settings. */
@Source(type = SourceType.DATABASE)
public interface ReportingConfig extends Config {

    /** Directory of the fonts used in PDF output. */
    @Property("reporting.fontsDir")
    String getPdfFontsDirectory();
}
