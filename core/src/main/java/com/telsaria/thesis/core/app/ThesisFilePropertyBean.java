/*
 * Adds custom properties to office documents by dispatching on the lower-cased file extension to a
 * formatter bean. docx, xlsx, xls and doc each have their own formatter, while odt and ods share
 * the OpenOffice one. The map is filled once after injection, and files whose extension is not in
 * it are left untouched. Failures are logged rather than thrown, so callers never receive a
 * property error.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.thesis.core.app.filepropertyformatters.AbstractPropertyFormatter;
import com.telsaria.thesis.core.app.filepropertyformatters.DocPropertyFormatter;
import com.telsaria.thesis.core.app.filepropertyformatters.DocxPropertyFormatter;
import com.telsaria.thesis.core.app.filepropertyformatters.OpenOfficePropertyFormatter;
import com.telsaria.thesis.core.app.filepropertyformatters.XlsPropertyFormatter;
import com.telsaria.thesis.core.app.filepropertyformatters.XlsxPropertyFormatter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.springframework.stereotype.Component;

@Component(ThesisFilePropertyAPI.NAME)
public class ThesisFilePropertyBean implements ThesisFilePropertyAPI {

    private static final String DOCX = "docx";
    private static final String XLSX = "xlsx";
    private static final String XLS = "xls";
    private static final String ODT = "odt";
    private static final String ODS = "ods";
    private static final String DOC = "doc";

    @Inject
    protected Configuration configuration;

    @Inject
    protected DocxPropertyFormatter docxPropertyFormatter;

    @Inject
    protected XlsxPropertyFormatter xlsxPropertyFormatter;

    @Inject
    protected XlsPropertyFormatter xlsPropertyFormatter;

    @Inject
    protected DocPropertyFormatter docPropertyFormatter;

    @Inject
    protected OpenOfficePropertyFormatter openOfficePropertyFormatter;

    /**
     * Keyed by lower-case extension and filled in init, so it stays empty until post-construction
     * has run.
     */
    protected Map<String, AbstractPropertyFormatter> propertyFormatters = new HashMap<>();

    protected Log log = LogFactory.getLog(ThesisFilePropertyBean.class);

    @PostConstruct
    public void init() {
        propertyFormatters.put(DOCX, docxPropertyFormatter);
        propertyFormatters.put(XLSX, xlsxPropertyFormatter);
        propertyFormatters.put(XLS, xlsPropertyFormatter);
        propertyFormatters.put(DOC, docPropertyFormatter);
        propertyFormatters.put(ODT, openOfficePropertyFormatter);
        propertyFormatters.put(ODS, openOfficePropertyFormatter);
    }

    @Override
    public void addPropertyToFile(File doc, String attachId, String cardId, String extension) {
        // Lower-casing makes DOCX and docx the same key. The formatter still receives the original
        // extension, not the lower-cased one.
        String extensionLower = extension.toLowerCase();
        if (propertyFormatters.containsKey(extensionLower)) {
            try {
                // The nested try lets the OOXML retry run. An exception from that retry, or any
                // other exception from the first attempt, falls to the outer catch and is only
                // logged.
                try {
                    propertyFormatters.get(extensionLower)
                            .addCustomProperties(doc, attachId, cardId, extension);
                } catch (OfficeXmlFileException ex) {
                    // an OOXML file saved with an old extension is handled by the OOXML formatter
                    if (extensionLower.equals(DOC) || extensionLower.equals(XLS)) {
                        // Appending x maps doc to docx and xls to xlsx, and both are keys in the
                        // map. For report.doc holding OOXML content, the doc formatter throws
                        // OfficeXmlFileException and the docx formatter is tried next.
                        propertyFormatters.get(extensionLower + "x")
                                .addCustomProperties(doc, attachId, cardId, extension);
                    } else {
                        // An OfficeXmlFileException for any other extension, such as docx or odt,
                        // is logged without a retry.
                        log.error("Can't update properties for attachment");
                    }
                }
            } catch (Exception e) {
                log.error("Can't update properties for attachment");
            }
        }
    }
}
