/*
 * Imports UTDs. It registers under "upds" at startup, stores each one under the UTD kind, and
 * parses it with the invoice parser from windows-1251 text.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(UtdImportProcessor.NAME)
public class UtdImportProcessor extends FormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_utdImportProcessor";

    @PostConstruct
    public void register() {
        accountDocImportWsManager.register("upds", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_UTD_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        // The invoice parser bean is shared with InvoiceImportProcessor, so UTDs and invoices are
        // read through the same XML mapping, and a change to it affects both.
        return AppBeans.getPrototype("thesis_invoiceXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
