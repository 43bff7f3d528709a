/*
 * Loads spreadsheet files as SpreadsheetML packages so the inherited package-based logic can edit
 * their document properties.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.springframework.stereotype.Component;

@Component(XlsxPropertyFormatter.NAME)
public class XlsxPropertyFormatter extends MsOfficePropertyFormatter {

    public static final String NAME = "thesis_XlsxPropertyFormatter";

    @Override
    protected OpcPackage loadPackage(File doc) throws Docx4JException {
        // SpreadsheetMLPackage.load reads the file at the given path.
        return SpreadsheetMLPackage.load(doc);
    }
}
