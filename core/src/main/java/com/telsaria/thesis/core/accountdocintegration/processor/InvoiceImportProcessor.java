/*
 * Imports invoices. It registers under the key "invoices" at startup, stores each document under
 * the invoice doc kind, and parses its XML with the invoice parser after decoding windows-1251.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.legaldocintegration.xml.FormalizedXmlDataParser;

import java.io.UnsupportedEncodingException;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

@ManagedBean(InvoiceImportProcessor.NAME)
public class InvoiceImportProcessor extends FormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_invoiceImportProcessor";

    /**
     * Runs once after the bean is built and its fields injected, so the manager can route
     * "invoices" imports to this bean by its NAME.
     */
    @PostConstruct
    public void register() {
        accountDocImportWsManager.register("invoices", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID);
    }

    @Override
    protected FormalizedXmlDataParser getXmlDataParser(byte[] xmlBytes) throws UnsupportedEncodingException {
        return AppBeans.getPrototype("thesis_invoiceXmlParser",
                new String(xmlBytes, "windows-1251"));
    }
}
