/*
 * Creates Diadoc invoice documents as a prototype-scoped bean by filling in the hooks of the
 * general document creator it extends. The record is an AccountDoc whose kind is loaded through
 * the entity manager by the invoice kind id. Each attachment is named after that kind and typed by
 * one fixed code. A print form is always required and the format is always UTD_820_ORDER, whatever
 * the Diadoc document holds.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocInvoiceDocCreator.NAME)
public class DiadocInvoiceDocCreator extends AbstractDiadocDocCreator {

    public static final String NAME = "ts_DiadocInvoiceDocCreator";

    public DiadocInvoiceDocCreator(DiadocDocCreatorDelegate creatorDelegate, TsDiadocApi diadocApi,
                                   OperatorEdm operatorEdm, Map<String, Contractor> contractorsCache) {
        super(creatorDelegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_INVOICE_DOC_KIND_ID);
    }

    @Override
    protected String getAttachmentName(String fileName) {
        return docKind.getName();
    }

    @Override
    protected AttachmentType getAttachmentType(Document document) {
        return attachmentWorker.loadAttachmentTypeByCode("AttachmentType.incomingFD");
    }

    @Override
    protected boolean isPrintFormGenerationRequired(Document document) {
        return true;
    }

    @Override
    protected EdmDocumentFormat getEdmDocumentFormat(Document document) {
        return EdmDocumentFormat.UTD_820_ORDER;
    }
}
