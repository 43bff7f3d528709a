/*
 * Declares the web-service entry point that takes an import request as an XML element and returns
 * the status of a given import job.
 */
package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.thesis.core.legaldocintegration.dto.AccountDocImportResult;

import org.dom4j.Element;

public interface AccountDocImportWsService {

    String NAME = "thesis_accountDocImportWsService";

    AccountDocImportResult submitImportAccountDocsRequest(Element requestElement, boolean async);

    AccountDocImportResult getImportJobStatus(String jobId);
}
