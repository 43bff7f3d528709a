/*
 * Opens legacy binary Word files with Apache POI's HWPF reader for the shared custom-property
 * logic. Reading, updating and saving the properties are all done by the parent class.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.POIDocument;
import org.apache.poi.hwpf.HWPFDocument;
import org.springframework.stereotype.Component;

@Component(DocPropertyFormatter.NAME)
public class DocPropertyFormatter extends MsOffice2003PropertyFormatter {

    public static final String NAME = "thesis_DocPropertyFormatter";

    @Override
    protected POIDocument loadDocument(File file) throws IOException {
        return new HWPFDocument(new FileInputStream(file));
    }
}
