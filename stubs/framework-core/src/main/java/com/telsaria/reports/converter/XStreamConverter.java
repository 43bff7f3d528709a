/* Stand-in for the framework (reports core tier): the XML form of reports, written from the project's callers. */
package com.telsaria.reports.converter;

import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.reports.entity.Report;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import org.eclipse.persistence.indirection.IndirectCollection;

/** Reads and writes a report's structure as XML ("report" element) through XStream. */
public class XStreamConverter {

    /** The XStream the report XML is read and written with; subclasses add their aliases and omitted fields. */
    protected XStream createXStream() {
        XStream xStream = new CubaXStream();
        xStream.alias("report", Report.class);
        // the persistence layer's own state of an instance is no part of the report
        xStream.omitField(BaseGenericIdEntity.class, "_persistence_fetchGroup");
        // a stored report's lazy collections (its roles) are the persistence layer's: written as the items they hold
        xStream.registerConverter(new CollectionConverter(xStream.getMapper()) {
            @Override
            public boolean canConvert(Class type) {
                return type != null && IndirectCollection.class.isAssignableFrom(type);
            }
        });
        xStream.allowTypeHierarchy(IndirectCollection.class);
        return xStream;
    }

    public String convertToString(Report report) {
        return createXStream().toXML(report);
    }

    public Report convertToReport(String xml) {
        return (Report) createXStream().fromXML(xml);
    }
}
