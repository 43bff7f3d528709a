/*
 * Writes the attachment and card ids into the custom properties part of an Office Open XML package
 * with docx4j. The package is saved back to the same file only when something changed. A subclass
 * opens the file through loadPackage. addCustomProperties then either builds a new part from an
 * empty template or updates the existing one. updateProperty decides add, replace or remove for
 * each property, and addProperty appends a new entry.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.docx4j.docProps.custom.ObjectFactory;
import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;

public abstract class MsOfficePropertyFormatter implements AbstractPropertyFormatter {

    protected Log log = LogFactory.getLog(MsOfficePropertyFormatter.class);

    /**
     * This is an empty custom-properties document declaring the two needed namespaces; it is
     * unmarshalled as the starting content of a new part.
     */
    private static final String CUSTOM_PROPS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> \n" +
            "\t\t<Properties \n" +
            "\t\t\txmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" \n" +
            "\t\t\txmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">\n" +
            "\t\t</Properties>";

    @Override
    public void addCustomProperties(File file, String attachId, String cardId, String extension) throws Docx4JException, JAXBException {
        OpcPackage documentPackage = loadPackage(file);

        boolean isChanged = false;

        ObjectFactory factory = new ObjectFactory();
        DocPropsCustomPart docPropsCustomPart = documentPackage.getDocPropsCustomPart();
        if (docPropsCustomPart == null) {
            if (!StringUtils.isEmpty(attachId) || !StringUtils.isEmpty(cardId)) {
                docPropsCustomPart = new DocPropsCustomPart();
                InputStream is = new ByteArrayInputStream(CUSTOM_PROPS_XML.getBytes());
                docPropsCustomPart.unmarshal(is);
                // addProperty has no blank check, so a new part gets both entries even when one of
                // the ids is empty.
                addProperty(docPropsCustomPart, attachId, THESIS_ATTACH_ID, factory);
                addProperty(docPropsCustomPart, cardId, THESIS_CARD_ID, factory);
                // The part is registered with the package so that the later save writes it out.
                documentPackage.addTargetPart(docPropsCustomPart);
                isChanged = true;
            }
        } else {
            isChanged = updateProperty(THESIS_ATTACH_ID, attachId, docPropsCustomPart, factory);
            // As with the first update, the new call is on the left of the OR so the card id is
            // always processed.
            isChanged = updateProperty(THESIS_CARD_ID, cardId, docPropsCustomPart, factory) || isChanged;
        }

        if (isChanged) {
            //save changes to file
            documentPackage.save(file);
        } else {
            documentPackage = null;
        }
    }

    /**
     * This returns whether the part changed. A blank value removes every entry with that name. A
     * non-blank value overwrites through setProperty, which counts as a change even if the value
     * is equal. A missing name is added only when the value is non-blank.
     */
    protected boolean updateProperty(String propertyName, String propertyValue, DocPropsCustomPart docPropsCustomPart, ObjectFactory factory) throws Docx4JException {
        boolean isChanged = false;
        List<Properties.Property> propertiesToRemove = new ArrayList<>();
        if (docPropsCustomPart.getProperty(propertyName) != null) {
            if (StringUtils.isBlank(propertyValue)) {
                // Matches are collected first and removed in a second loop, because removing from
                // the live list while iterating it would break the iteration.
                for (Properties.Property property : docPropsCustomPart.getContents().getProperty()) {
                    if (property.getName().equals(propertyName)) {
                        propertiesToRemove.add(property);
                    }
                }

                for (Properties.Property property : propertiesToRemove) {
                    docPropsCustomPart.getContents().getProperty().remove(property);
                }
                // The result is true only if at least one entry was actually removed.
                isChanged = !propertiesToRemove.isEmpty();
            } else {
                docPropsCustomPart.setProperty(propertyName, propertyValue);
                isChanged = true;
            }
        } else if (StringUtils.isNotBlank(propertyValue)) {
            addProperty(docPropsCustomPart, propertyValue, propertyName, factory);
            isChanged = true;
        }
        return isChanged;
    }

    protected void addProperty(DocPropsCustomPart docPropsCustomPart, String value, String name, ObjectFactory factory) throws Docx4JException {
        Properties customProps = docPropsCustomPart.getContents();
        Properties.Property newProperty = factory.createPropertiesProperty();
        newProperty.setName(name);
        //The fmtid attribute value for all application-defined properties shall be {D5CDD505-2E9C-101B-9397-08002B2CF9AE}.
        newProperty.setFmtid("{D5CDD505-2E9C-101B-9397-08002B2CF9AE}");
        newProperty.setPid(customProps.getNextId());
        // The value is stored as an lpwstr, the string variant type of custom properties.
        newProperty.setLpwstr(value);
        customProps.getProperty().add(newProperty);
    }

    protected abstract OpcPackage loadPackage(File file) throws Docx4JException;
}
