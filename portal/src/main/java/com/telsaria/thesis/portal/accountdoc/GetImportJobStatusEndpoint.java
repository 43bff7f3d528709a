/*
 * Reports the state of an import job. The request's jobId text goes to the import service, and the
 * returned status id is written into the response. Only for the ERROR status does the response
 * also get an exception block with the message, the failing element as CDATA when present, and the
 * stack trace.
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

public class GetImportJobStatusEndpoint extends AbstractAppIntegrationEndpoint {
    @Override
    protected Element processRequest(Element requestElement, Document responseDocument) {
        AccountDocImportResult result = AppBeans.get(AccountDocImportWsService.class)
                .getImportJobStatus(requestElement.element("jobId").getText());
        Element response = responseDocument.addElement("GetImportJobStatusResponse", ImportAccountDocsEndpoint.ACCOUNT_DOC_INTEGRATION_NS);
        // These children are created without a namespace, unlike the response root.
        Element statusEl = response.addElement("status");
        statusEl.setText(result.getStatus().getId());
        if (AccountDocImportJobStatus.ERROR.equals(result.getStatus())) {
            Element exceptionEl = response.addElement("exception");
            Element errorMessageEl = exceptionEl.addElement("errorMessage");
            Element errorElementEl = exceptionEl.addElement("errorElement");
            Element stackTraceEl = exceptionEl.addElement("stackTrace");
            errorMessageEl.setText(result.getErrorMsg());
            // A blank error element string is skipped, which leaves errorElement empty instead of
            // holding empty CDATA.
            if (StringUtils.isNotBlank(result.getErrorElementString()))
                errorElementEl.add(new FlyweightCDATA(result.getErrorElementString()));
            stackTraceEl.addText(result.getStackTrace());
        }
        return response;
    }
}
