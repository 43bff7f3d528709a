/*
 * Imports formalized acts. It registers under "xmlActs" at startup, stores each one under the
 * taking-over act doc kind, and parses it with the act parser.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(XmlActImportProcessor.NAME)
public class XmlActImportProcessor extends FormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_xmlActImportProcessor";

    @PostConstruct
    public void register() {
        accountDocImportWsManager.register("xmlActs", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_TAKING_OVER_ACT_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // The bytes are decoded as windows-1251 before the parser sees them, and a new parser
        // prototype gets the decoded text for each document.
        return AppBeans.getPrototype("thesis_actXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
