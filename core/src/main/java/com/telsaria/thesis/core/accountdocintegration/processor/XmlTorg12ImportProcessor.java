/*
 * Imports formalized TORG-12 documents. It registers under "xmlTorg12Documents" at startup, stores
 * them under the UNIWAYBILL doc kind, and parses them with the TORG-12 parser from windows-1251
 * text.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(XmlTorg12ImportProcessor.NAME)
public class XmlTorg12ImportProcessor extends FormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_xmlTorg12ImportProcessor";

    /**
     * This key is distinct from "torg12Documents", which Torg12ImportProcessor registers and which
     * stores documents under the waybill kind instead.
     */
    @PostConstruct
    public void register() {
        accountDocImportWsManager.register("xmlTorg12Documents", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_UNIWAYBILL_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        return AppBeans.getPrototype("thesis_torg12XmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
