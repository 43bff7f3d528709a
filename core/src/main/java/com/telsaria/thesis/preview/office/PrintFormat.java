/*
 * Extends the JODConverter document format with printer properties, keyed by document family.
 * DEFAULT is built once when the class loads and sets landscape paper orientation for spreadsheets
 * only.
 */
package com.telsaria.thesis.preview.office;

import com.sun.star.view.PaperOrientation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.artofsolving.jodconverter.document.DocumentFamily;
import org.artofsolving.jodconverter.document.DocumentFormat;

public class PrintFormat extends DocumentFormat {

    public static PrintFormat DEFAULT;

    private Map<DocumentFamily, Map> printerProperties;

    static {
        PrintFormat printFormat = new PrintFormat();
        printFormat.setName("Print To File");
        printFormat.setPrinterProperties(DocumentFamily.SPREADSHEET, Collections.singletonMap("PaperOrientation", PaperOrientation.LANDSCAPE));
        DEFAULT = printFormat;
    }


    public void setPrinterProperties(DocumentFamily documentFamily, Map printerProperties) {
        // The map is created lazily on the first call; a later call for the same family replaces
        // the earlier entry.
        if (this.printerProperties == null) {
            this.printerProperties = new HashMap<DocumentFamily, Map>();
        }
        this.printerProperties.put(documentFamily, printerProperties);
    }

    public Map getPrinterProperties(DocumentFamily documentFamily) {
        // Returns null both when nothing has been set yet and when the requested family has no
        // entry.
        return this.printerProperties == null ? null : this.printerProperties.get(documentFamily);
    }
}
