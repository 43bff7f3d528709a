/*
 * Submits an account document import with the asynchronous flag set to true. It answers at once
 * with only a job identifier, in the same jobId element name that the job status endpoint reads
 * from its requests.
 */
package com.telsaria.thesis.portal.accountdoc;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.legaldocintegration.AccountDocImportWsService;
import com.telsaria.thesis.core.legaldocintegration.dto.AccountDocImportResult;
import com.telsaria.thesis.portal.appintegration.AbstractAppIntegrationEndpoint;

import org.dom4j.Document;
import org.dom4j.Element;

public class AsyncImportAccountDocsEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) {
        AccountDocImportResult result = AppBeans.get(AccountDocImportWsService.class)
                .submitImportAccountDocsRequest(requestElement, true);
        Element response = responseDocument.addElement("AsyncImportAccountDocsResponse", ImportAccountDocsEndpoint.ACCOUNT_DOC_INTEGRATION_NS);
        Element jobIdEl = response.addElement("jobId", ImportAccountDocsEndpoint.ACCOUNT_DOC_INTEGRATION_NS);
        // A null job id would throw a NullPointerException here. The base class logs that
        // exception and rethrows it.
        jobIdEl.addText(result.getJobId().toString());
        return response;
    }
}
