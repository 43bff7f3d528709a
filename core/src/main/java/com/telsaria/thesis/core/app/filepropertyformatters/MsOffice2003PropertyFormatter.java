/*
 * Writes the attachment and card ids into the custom properties of an OLE2-based office document
 * through Apache POI. The file is saved only when something changed. A subclass supplies
 * loadDocument to open the file. addCustomProperties then ensures summary information exists,
 * creates or updates the two properties, and overwrites the same file. updateProperty holds the
 * add, replace or remove rule for a single property.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.POIDocument;
import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;

public abstract class MsOffice2003PropertyFormatter implements AbstractPropertyFormatter {

    protected Log log = LogFactory.getLog(MsOffice2003PropertyFormatter.class);

    @Override
    public void addCustomProperties(File file, String attachId, String cardId, String extension) throws IOException {

        POIDocument officeDocument = loadDocument(file);

        Boolean isChanged = false;

        DocumentSummaryInformation summaryInformation = officeDocument.getDocumentSummaryInformation();
        // A document without summary information gets it created, so the custom properties have a
        // place to be stored.
        if (summaryInformation == null) {
            officeDocument.createInformationProperties();
            summaryInformation = officeDocument.getDocumentSummaryInformation();
        }

        CustomProperties customProperties = summaryInformation.getCustomProperties();

        if (customProperties == null) {
            // A new set is made only when at least one id is non-empty; both keys are then put
            // with the given values.
            if (!StringUtils.isEmpty(attachId) || !StringUtils.isEmpty(cardId)) {
                customProperties = new CustomProperties();
                customProperties.put(THESIS_ATTACH_ID, attachId);
                customProperties.put(THESIS_CARD_ID, cardId);
                isChanged = true;
            }
        } else {
            isChanged = updateProperty(THESIS_ATTACH_ID, attachId, customProperties);
            // The new call sits on the left of the OR so it always runs. Swapped, a true from the
            // first update would skip the card id.
            isChanged = updateProperty(THESIS_CARD_ID, cardId, customProperties) || isChanged;
        }

        if (isChanged) {
            // A newly created set is not yet linked to the summary information, so it has to be
            // set here before writing.
            summaryInformation.setCustomProperties(customProperties);
            //save changes to file
            try (OutputStream out = new FileOutputStream(file)) {
                officeDocument.write(out);
                out.flush();
            } catch (IOException e) {
                // Write failures are logged and passed on to the caller.
                log.error(e.getMessage(), e);
                throw e;
            }
        } else {
            officeDocument = null;
        }

    }

    /**
     * This returns whether the set changed. An existing key is removed when the new value is
     * blank, and otherwise overwritten, which counts as a change even if the value is equal. A
     * missing key is added only for a non-blank value. So an existing key with "  " is removed and
     * returns true, while a missing key with "" returns false.
     */
    protected boolean updateProperty(String propertyName, String propertyValue, CustomProperties customProperties) {
        boolean isChanged = false;
        if (customProperties.containsKey(propertyName)) {
            if (StringUtils.isBlank(propertyValue)) {
                isChanged = customProperties.remove(propertyName) != null;
            } else {
                customProperties.put(propertyName, propertyValue);
                isChanged = true;
            }
        } else if (StringUtils.isNotBlank(propertyValue)) {
            customProperties.put(propertyName, propertyValue);
            isChanged = true;
        }
        return isChanged;
    }

    protected abstract POIDocument loadDocument(File file) throws IOException;
}
