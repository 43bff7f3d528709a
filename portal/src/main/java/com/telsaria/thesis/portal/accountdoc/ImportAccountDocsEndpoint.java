/*
 * Runs an account document import synchronously by passing false as the asynchronous flag. It
 * reports the outcome in the same shape as the job status response: a status id, plus an exception
 * block with message, failing element and stack trace when the status is ERROR. Any other status
 * gives a response with only the status element.
 */
package com.telsaria.thesis.portal.accountdoc;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.enums.AccountDocImportJobStatus;
import com.telsaria.thesis.core.legaldocintegration.AccountDocImportWsService;
import com.telsaria.thesis.core.legaldocintegration.dto.AccountDocImportResult;
import com.telsaria.thesis.portal.appintegration.AbstractAppIntegrationEndpoint;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.tree.FlyweightCDATA;

public class ImportAccountDocsEndpoint extends AbstractAppIntegrationEndpoint {
    /**
     * This is the namespace of the root response element, and the asynchronous and job status
     * endpoints in this package use it too.
     */
    public static final String ACCOUNT_DOC_INTEGRATION_NS = "http://www.telsaria.com/schema/thesis/accountDocIntegration";

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) {
        AccountDocImportResult result = AppBeans.get(AccountDocImportWsService.class)
                .submitImportAccountDocsRequest(requestElement, false);
        Element response = responseDocument.addElement("ImportAccountDocsResponse", ACCOUNT_DOC_INTEGRATION_NS);
        Element statusEl = response.addElement("status");
        statusEl.setText(result.getStatus().getId());
        if (AccountDocImportJobStatus.ERROR.equals(result.getStatus())) {
            Element exceptionEl = response.addElement("exception");
            Element errorMessageEl = exceptionEl.addElement("errorMessage");
            Element errorElementEl = exceptionEl.addElement("errorElement");
            Element stackTraceEl = exceptionEl.addElement("stackTrace");
            errorMessageEl.setText(result.getErrorMsg());
            if (StringUtils.isNotBlank(result.getErrorElementString()))
                errorElementEl.add(new FlyweightCDATA(result.getErrorElementString()));
            stackTraceEl.addText(result.getStackTrace());
        }
        return response;
    }
}
