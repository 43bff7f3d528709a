/* Stand-in for the framework (reports core tier): the XML form of reports, written from the project's callers. */
package com.telsaria.reports.converter;

import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.reports.entity.Report;
import com.thoughtworks.xstream.XStream;

/** Reads and writes a report's structure as XML ("report" element) through XStream. */
public class XStreamConverter {

    /** The XStream the report XML is read and written with; subclasses add their aliases and omitted fields. */
    protected XStream createXStream() {
        XStream xStream = new CubaXStream();
        xStream.alias("report", Report.class);
        // the persistence layer's own state of an instance is no part of the report
        xStream.omitField(BaseGenericIdEntity.class, "_persistence_fetchGroup");
        return xStream;
    }

    public String convertToString(Report report) {
        return createXStream().toXML(report);
    }

    public Report convertToReport(String xml) {
        return (Report) createXStream().fromXML(xml);
    }
}
