/* Stand-in for the framework (yarg): a table of a DOCX template filled from a band, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.docx;

import com.telsaria.yarg.formatters.impl.DocxFormatter;
import com.telsaria.yarg.structure.BandData;
import org.docx4j.XmlUtils;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;

/**
 * A table whose row holds aliases of one band ("${Band.field}"): the row is copied for each row of the band
 * and its aliases filled.
 */
public class TableManager {

    protected final Tbl table;
    protected final Tr rowWithAliases;
    protected final String bandName;
    protected final DocxFormatter formatter;

    public TableManager(Tbl table, Tr rowWithAliases, String bandName, DocxFormatter formatter) {
        this.table = table;
        this.rowWithAliases = rowWithAliases;
        this.bandName = bandName;
        this.formatter = formatter;
    }

    public Tbl getTable() {
        return table;
    }

    public Tr getRowWithAliases() {
        return rowWithAliases;
    }

    public String getBandName() {
        return bandName;
    }

    /** A copy of the row, put at the end of the table (before the alias row is removed). */
    public Tr copyRow(Tr row) {
        Tr copy = XmlUtils.deepCopy(row);
        table.getContent().add(copy);
        return copy;
    }

    public void fillRowFromBand(Tr row, BandData band) {
        formatter.replaceAliases(row, band);
    }
}
