/*
 * Maps a Diadoc document type name to the bean name of its creator and returns a fresh prototype
 * of that bean. The delegate, API, operator and contractors cache are passed on as constructor
 * arguments. An unknown type gives null, so callers must check for that.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import com.google.common.collect.ImmutableMap;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;

@ManagedBean(DiadocDocCreatorProvider.NAME)
public class DiadocDocCreatorProvider {

    public static final String NAME = "ts_DiadocDocCreatorProvider";

    /**
     * Keys are Diadoc document type names and values are creator bean names. The map is immutable,
     * so subclasses change it by overriding getCreatorsMap.
     */
    protected Map<String, String> CREATORS_BY_DOC_TYPE = ImmutableMap.<String, String>builder()
            .put("Nonformalized", "ts_DiadocNonformalizedDocCreator")
            .put("AcceptanceCertificate", DiadocActDocCreator.NAME)
            .put("XmlAcceptanceCertificate", "ts_DiadocTakingOverActDocCreator")
            .put("Torg12", "ts_DiadocWaybillDocCreator")
            .put("XmlTorg12", "ts_DiadocUniWaybillDocCreator")
            .put("ProformaInvoice", DiadocBillDocCreator.NAME)
            .put("Contract", DiadocContractDocCreator.NAME)
            .put("SupplementaryAgreement", "ts_DiadocSuppAgreementDocCreator")
            .put("Invoice", "ts_DiadocInvoiceDocCreator")
            .put("InvoiceCorrection", "ts_DiadocInvoiceCorrectionDocCreator")
            .put("InvoiceRevision", "ts_DiadocRevisedInvoiceDocCreator")
            .put("InvoiceCorrectionRevision", "ts_DiadocRevisedInvoiceCorrectionDocCreator")
            .put("UniversalTransferDocument", "ts_DiadocUtdDocCreator")
            .put("UniversalCorrectionDocument", "ts_DiadocUcdDocCreator")
            .put("UniversalTransferDocumentRevision", "ts_DiadocRevisedUtdDocCreator")
            .put("UniversalCorrectionDocumentRevision", "ts_DiadocRevisedUcdDocCreator")
            .build();

    @Nullable
    public DiadocDocCreator getDocCreator(DiadocDocCreatorDelegate delegate,
                                          TsDiadocApi diadocApi,
                                          OperatorEdm operatorEdm,
                                          String documentType) {
        // This overload gives each creator its own new, empty contractors cache; use the
        // five-argument form to share one cache across several creators.
        return getDocCreator(delegate, diadocApi, operatorEdm, documentType, new HashMap<String, Contractor>());
    }

    @Nullable
    public DiadocDocCreator getDocCreator(DiadocDocCreatorDelegate delegate,
                                          TsDiadocApi diadocApi,
                                          OperatorEdm operatorEdm,
                                          String documentType,
                                          Map<String, Contractor> contractorsCache) {
        // An unknown type, or a null one, gives a null bean name, and the method returns null.
        String creatorBeanName = getCreatorsMap().get(documentType);
        if (creatorBeanName != null) {
            // Arguments are passed in this order, so every mapped bean needs a constructor taking
            // delegate, API, operator and cache.
            return AppBeans.getPrototype(creatorBeanName, delegate, diadocApi, operatorEdm, contractorsCache);
        }
        return null;
    }

    /**
     * Override point for subclasses that add or replace type mappings.
     */
    protected Map<String, String> getCreatorsMap() {
        return CREATORS_BY_DOC_TYPE;
    }

}
