/*
 * Configures the inherited import for waybills, stored as AccountDoc entities of the waybill kind.
 * It overrides only the entity class, the kind and the attachment name. Attachment type,
 * print-form generation and EDM format are whatever the base class provides by default.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocWaybillDocCreator.NAME)
public class DiadocWaybillDocCreator extends AbstractDiadocDocCreator {

    public static final String NAME = "ts_DiadocWaybillDocCreator";

    public DiadocWaybillDocCreator(DiadocDocCreatorDelegate delegate,
                                   TsDiadocApi diadocApi,
                                   OperatorEdm operatorEdm,
                                   Map<String, Contractor> contractorsCache) {
        super(delegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return AccountDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        // Kind comes from a constant, and find returns null if that row is missing.
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID);
    }

    @Override
    protected String getAttachmentName(String fileName) {
        // The fileName argument is unused; the kind name plus the seller-title message from
        // DiadocActDocCreator's message pack forms the name.
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }
}
