/*
 * Configures the inherited package import for the standard package kind, so incoming packages are
 * stored as PackageDoc entities of that kind. Unlike the single-document creators, it takes a
 * separate package delegate alongside the document delegate and receives no contractor cache.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.legaldocintegration.diadoc.TsDiadocApi;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

/**
 * Пакет из других документов
 */
@Scope("prototype")
@ManagedBean(DiadocStandardPackageDocCreator.NAME)
public class DiadocStandardPackageDocCreator extends AbstractDiadocPackageDocCreator {

    public static final String NAME = "ts_DiadocStandardPackageDocCreator";

    public DiadocStandardPackageDocCreator(DiadocPackageDocCreatorDelegate packageDocDelegate,
                                           DiadocDocCreatorDelegate docCreatorDelegate,
                                           TsDiadocApi diadocApi,
                                           OperatorEdm operatorEdm) {
        super(packageDocDelegate, docCreatorDelegate, diadocApi, operatorEdm);
    }

    @Override
    protected DocKind loadDocKind() {
        // The kind comes from a fixed constant, and find returns null if that row is absent.
        return em().find(DocKind.class, LegalDocConstants.PACKAGE_DOC_STANDARD_DOC_KIND_ID);
    }

    @Override
    protected Class<? extends PackageDoc> getDocEntityClass() {
        // Entity class the base flow instantiates for the package record.
        return PackageDoc.class;
    }
}
