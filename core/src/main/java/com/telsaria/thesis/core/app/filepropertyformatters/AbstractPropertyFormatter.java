/*
 * Declares the contract for writing an attachment id and a card id into an office file as named
 * custom properties. The two constants are those property names.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.docx4j.openpackaging.exceptions.Docx4JException;

public interface AbstractPropertyFormatter {

    String THESIS_ATTACH_ID = "tezis_attach_id";
    String THESIS_CARD_ID = "tezis_card_id";

    void addCustomProperties(File file, String attachId, String cardId, String extension) throws IOException, Docx4JException, JAXBException;
}
