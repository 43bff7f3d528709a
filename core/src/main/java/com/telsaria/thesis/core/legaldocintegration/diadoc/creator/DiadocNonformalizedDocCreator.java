/*
 * Creates SimpleDoc records for Diadoc documents without a formal structure, as a prototype-scoped
 * bean. The document kind comes from the legal-doc integration API rather than from a fixed kind
 * id. The only property set is the theme, taken from the received file name.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(DiadocNonformalizedDocCreator.NAME)
public class DiadocNonformalizedDocCreator extends AbstractDiadocDocCreator {

    public static final String NAME = "ts_DiadocNonformalizedDocCreator";

    public DiadocNonformalizedDocCreator(DiadocDocCreatorDelegate creatorDelegate, TsDiadocApi diadocApi,
                                         OperatorEdm operatorEdm, Map<String, Contractor> contractorsCache) {
        super(creatorDelegate, diadocApi, operatorEdm, contractorsCache);
    }

    @Override
    protected Class<? extends Doc> getDocEntityClass() {
        return SimpleDoc.class;
    }

    @Override
    protected DocKind loadDocKind() {
        return legalDocIntegrationApi.loadEdmIncomeDocKind();
    }

    @Override
    protected void setProperties(Doc doc, Document document, Map<String, String> fieldMap) {
        doc.setTheme(getMaxLengthString(FilenameUtils.getBaseName(fieldMap.get("FileName")), 650));
    }
}
