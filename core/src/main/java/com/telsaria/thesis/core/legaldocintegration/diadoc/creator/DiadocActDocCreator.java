/*
 * Creates AccountDoc cards for acts, the creator registered in the provider for the
 * "AcceptanceCertificate" type. The doc kind is loaded by ACCOUNT_DOC_ACT_DOC_KIND_ID, and the
 * attachment is named from that doc kind plus a localized seller-title message.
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

/**
 * Prototype scope gives each AppBeans.getPrototype call a new instance built with the constructor
 * arguments passed there.
 */
@Scope("prototype")
@ManagedBean(DiadocActDocCreator.NAME)
public class DiadocActDocCreator extends AbstractDiadocDocCreator {
    public static final String NAME = "ts_DiadocActDocCreator";

    public DiadocActDocCreator(DiadocDocCreatorDelegate delegate,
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
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID);
    }

    @Override
    protected String getAttachmentName(String fileName) {
        // The file name is ignored, and docKind must already be loaded; a kind named "X" with
        // message "Y" gives "X(Y)".
        return docKind.getName() + "(" + messages.getMessage(DiadocActDocCreator.class, "sellerTitle") + ")";
    }

}
