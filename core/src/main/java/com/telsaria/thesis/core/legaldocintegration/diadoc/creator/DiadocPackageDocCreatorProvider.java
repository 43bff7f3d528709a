/*
 * Picks and instantiates the package-document creator for a batch of Diadoc documents. It collects
 * the distinct type ids of the documents and maps that set to a bean name. If a name is found, it
 * asks AppBeans for a new prototype built with the two delegates, the API and the operator passed
 * in. The standard creator is the only one known, chosen when every type in the batch is on the
 * standard list; otherwise the caller gets null.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;

@ManagedBean(DiadocPackageDocCreatorProvider.NAME)
public class DiadocPackageDocCreatorProvider {

    public static final String NAME = "ts_DiadocPackageDocCreatorProvider";

    @Nullable
    public DiadocPackageDocCreator getPackageDocCreator(DiadocPackageDocCreatorDelegate packageDocCreatorDelegate,
                                                        DiadocDocCreatorDelegate creatorDelegate,
                                                        TsDiadocApi diadocApi, OperatorEdm operatorEdm,
                                                        List<Document> documents) {
        Set<String> documentTypes = getDocumentTypes(documents);
        String beanName = getCreatorBeanName(documentTypes);
        DiadocPackageDocCreator docCreator = null;
        // A null name means no known creator supports this mix of types, so no bean is requested
        // and null is returned.
        if (beanName != null) {
            docCreator = AppBeans.getPrototype(beanName, packageDocCreatorDelegate, creatorDelegate, diadocApi, operatorEdm);
        }
        return docCreator;
    }

    @Nullable
    protected String getCreatorBeanName(Set<String> documentTypes) {
        String beanName = null;
        // containsAll is checked over the set of types. An empty document list gives an empty set,
        // which is always contained, so the standard creator is still chosen. A batch holding
        // Invoice plus one unlisted type gets null.
        if (getStandardSupportedDocumentTypes().containsAll(documentTypes)) {
            beanName = "ts_DiadocStandardPackageDocCreator";
        }
        return beanName;
    }

    protected List<String> getStandardSupportedDocumentTypes() {
        return Lists.newArrayList(
                "Nonformalized",
                "AcceptanceCertificate",
                "XmlAcceptanceCertificate",
                "Torg12",
                "XmlTorg12",
                "ProformaInvoice",
                "Contract",
                "SupplementaryAgreement",
                "UniversalTransferDocument",
                "UniversalTransferDocumentRevision",
                "UniversalCorrectionDocument",
                "UniversalCorrectionDocumentRevision",
                "Invoice",
                "InvoiceRevision",
                "InvoiceCorrection",
                "InvoiceCorrectionRevision"
        );
    }

    protected Set<String> getDocumentTypes(List<Document> documents) {
        // A set is used so that repeated types count once. For example, three Torg12 documents
        // yield the single entry Torg12.
        HashSet<String> typesSet = new HashSet<>();
        for (Document document : documents) {
            typesSet.add(document.getTypeNamedId());
        }
        return typesSet;
    }
}
