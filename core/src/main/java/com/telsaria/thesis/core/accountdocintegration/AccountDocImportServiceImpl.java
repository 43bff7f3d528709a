/*
 * Spring service for formalized account documents: it finds the import processor for a document
 * kind among every FormalizedAccountDocImportProcessor bean and lets it build an AccountDoc from
 * an XML file. Contractor checks are passed on to LegalDocIntegrationApi. Processor beans are
 * looked up again on each call, so nothing is cached here.
 */
package com.telsaria.thesis.core.accountdocintegration;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.accountdocintegration.processor.FormalizedAccountDocImportProcessor;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.legaldocintegration.AccountDocImportService;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationApi;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_accountDocImportService")
public class AccountDocImportServiceImpl implements AccountDocImportService {

    protected Log log = LogFactory.getLog(AccountDocImportServiceImpl.class);

    @Inject
    protected LegalDocIntegrationApi legalDocIntegrationApi;

    @Override
    public List<DocKind> getSupportedFormalizedDocKinds() {
        List<DocKind> docKinds = Lists.newArrayList();
        for (FormalizedAccountDocImportProcessor processor : AppBeans.getAll(FormalizedAccountDocImportProcessor.class).values()) {
            docKinds.add(processor.getTargetDocKind());
        }
        return docKinds;
    }

    @Override
    public AccountDoc createOutgoingFormalizedDocument(FileDescriptor documentXmlFd, DocKind docKind) {
        return createOutgoingFormalizedDocument(documentXmlFd, docKind, null);
    }

    @Override
    public AccountDoc createOutgoingFormalizedDocument(FileDescriptor documentXmlFd, DocKind docKind, PackageDoc packageDoc) {
        // A null file returns null with an error log, before any processor lookup.
        if (documentXmlFd == null) {
            log.error("Specified file descriptor is null");
            return null;
        }

        FormalizedAccountDocImportProcessor processor = getFormalizedAccountDocImportProcessor(docKind);
        // Returns null when no processor bean targets the given kind, so callers must handle a
        // null document.
        if (processor == null) {
            log.warn("FormalizedAccountDocImportProcessor not found for doc kind " + docKind);
            return null;
        }
        return processor.createAccountDoc(documentXmlFd, packageDoc);
    }

    /**
     * Returns the first processor whose target doc kind equals docKind; if several match, the
     * iteration order of the bean map decides which is used.
     */
    protected FormalizedAccountDocImportProcessor getFormalizedAccountDocImportProcessor(DocKind docKind) {
        for (FormalizedAccountDocImportProcessor processor : AppBeans.getAll(FormalizedAccountDocImportProcessor.class).values()) {
            if (processor.getTargetDocKind().equals(docKind)) {
                return processor;
            }
        }
        return null;
    }

    @Override
    public boolean validateOutgoingFormalizedDocumentContractor(FileDescriptor documentXmlFd, DocKind docKind, Contractor contractor)
            throws ParseException, UnsupportedEncodingException, FileStorageException {
        return legalDocIntegrationApi.checkFormalizedDocumentContractor(contractor, docKind, documentXmlFd, false);
    }
}
