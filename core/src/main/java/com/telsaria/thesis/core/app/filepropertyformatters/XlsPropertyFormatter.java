/*
 * Loads binary-format spreadsheet files as HSSF workbooks so the inherited 2003-format logic can
 * edit their properties.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.POIDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Component;

/**
 * Works with local files.
 */
@Component(XlsPropertyFormatter.NAME)
public class XlsPropertyFormatter extends MsOffice2003PropertyFormatter {

    public static final String NAME = "thesis_XlsPropertyFormatter";

    @Override
    protected POIDocument loadDocument(File doc) throws IOException {
        // The whole input stream is consumed by the HSSFWorkbook constructor.
        return new HSSFWorkbook(new FileInputStream(doc));
    }
}
