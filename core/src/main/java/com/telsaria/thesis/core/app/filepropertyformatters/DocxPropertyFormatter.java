/*
 * Loads Word .docx files as a WordprocessingML package for the shared docx4j custom-property
 * logic. Creating, updating and saving the properties are done by the parent class.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.springframework.stereotype.Component;

@Component(DocxPropertyFormatter.NAME)
public class DocxPropertyFormatter extends MsOfficePropertyFormatter {

    public static final String NAME = "thesis_DocxPropertyFormatter";

    @Override
    protected OpcPackage loadPackage(File file) throws Docx4JException {
        return WordprocessingMLPackage.load(file);
    }
}
