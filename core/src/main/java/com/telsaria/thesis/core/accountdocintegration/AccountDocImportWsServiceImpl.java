/*
 * Web service entry point that hands import submissions and status queries unchanged to
 * AccountDocImportWsWorker, where license checks, job handling and results are built.
 */
package com.telsaria.thesis.core.accountdocintegration;

import com.telsaria.thesis.core.legaldocintegration.AccountDocImportWsService;
import com.telsaria.thesis.core.legaldocintegration.dto.AccountDocImportResult;

import javax.inject.Inject;

import org.dom4j.Element;
import org.springframework.stereotype.Service;

@Service("thesis_accountDocImportWsService")
public class AccountDocImportWsServiceImpl implements AccountDocImportWsService {

    @Inject
    protected AccountDocImportWsWorker accountDocImportWsWorker;

    @Override
    public AccountDocImportResult submitImportAccountDocsRequest(Element requestElement, boolean async) {
        return accountDocImportWsWorker.executeImportAccountDocsRequest(requestElement, async);
    }

    @Override
    public AccountDocImportResult getImportJobStatus(String jobId) {
        return accountDocImportWsWorker.getImportJobStatus(jobId);
    }
}
