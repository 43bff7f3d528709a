/*
 * Imports bill documents through the behavior inherited from
 * NonFormalizedAccountDocImportProcessor, and supplies the bill document kind.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.entity.DocKind;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;

import org.springframework.context.annotation.DependsOn;

/**
 * The dependency makes the workers bean exist before register() calls it.
 */
@DependsOn("thesis_accountDocImportWsManager")
@ManagedBean(BillImportProcessor.NAME)
public class BillImportProcessor extends NonFormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_billImportProcessor";

    @PostConstruct
    public void register() {
        // Registers this bean under the "bills" key once injection is complete.
        accountDocImportWsManager.register("bills", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_BILL_DOC_KIND_ID);
    }

}
