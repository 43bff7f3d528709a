/*
 * Imports act documents through the behavior inherited from
 * NonFormalizedAccountDocImportProcessor, and supplies the act document kind.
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
@ManagedBean(ActImportProcessor.NAME)
public class ActImportProcessor extends NonFormalizedAccountDocImportProcessor {

    public static final String NAME = "thesis_actImportProcessor";

    @PostConstruct
    public void register() {
        // Registers this bean under the "acts" key once injection is complete.
        accountDocImportWsManager.register("acts", NAME);
    }

    @Override
    protected DocKind loadDocKind() {
        return em().find(DocKind.class, LegalDocConstants.ACCOUNT_DOC_ACT_DOC_KIND_ID);
    }

}
