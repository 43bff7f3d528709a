/*
 * Imports non-formalized TORG-12 documents. It registers under "torg12Documents" at startup and
 * stores them under the waybill doc kind, with fields read by its base class from plain elements.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.springframework.context.annotation.DependsOn;

/**
 * The import manager bean is created first, so register() below can call it.
 */
@DependsOn("thesis_accountDocImportWsManager")
@ManagedBean(Torg12ImportProcessor.NAME)
public class Torg12ImportProcessor extends NonFormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_torg12ImportProcessor";

    @PostConstruct
    public void register() {
        accountDocImportWsManager.register("torg12Documents", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_WAYBILL_DOC_KIND_ID);
    }
}
