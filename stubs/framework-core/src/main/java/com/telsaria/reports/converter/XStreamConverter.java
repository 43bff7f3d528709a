/* Stand-in for the framework (reports core tier): the XML form of reports, written from the project's callers. */
package com.telsaria.reports.converter;

import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.reports.entity.Report;
import com.thoughtworks.xstream.XStream;

/** Reads and writes a report's structure as XML ("report" element) through XStream. */
public class XStreamConverter {

    /** The XStream the report XML is read and written with; subclasses add their aliases and omitted fields. */
    protected XStream createXStream() {
        XStream xStream = new CubaXStream();
        xStream.alias("report", Report.class);
        return xStream;
    }
}
