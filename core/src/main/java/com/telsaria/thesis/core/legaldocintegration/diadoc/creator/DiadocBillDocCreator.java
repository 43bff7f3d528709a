/*
 * Creates AccountDoc cards for bills, the creator registered in the provider for the
 * "ProformaInvoice" type. The doc kind is loaded by ACCOUNT_DOC_BILL_DOC_KIND_ID, and attachment
 * naming and property filling are inherited.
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
@ManagedBean(DiadocBillDocCreator.NAME)
public class DiadocBillDocCreator extends AbstractDiadocDocCreator {
    public static final String NAME = "ts_DiadocBillDocCreator";

    public DiadocBillDocCreator(DiadocDocCreatorDelegate delegate,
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
        // find returns null if no DocKind has this id.
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID);
    }

}
