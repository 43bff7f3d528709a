package com.telsaria.thesis.core.legaldocintegration;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.PackageDoc;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.List;

/**
 * Service contract for turning formalized document files into account documents, looked up by the
 * NAME bean name.
 */
public interface AccountDocImportService {

    /**
     * Bean name used to look this service up; changing it breaks every lookup by this string.
     */
    String NAME = "thesis_accountDocImportService";

    List<DocKind> getSupportedFormalizedDocKinds();

    AccountDoc createOutgoingFormalizedDocument(FileDescriptor fileDescriptor, DocKind docKind);

    /**
     * Variant that also takes the package document the new account document belongs to.
     */
    AccountDoc createOutgoingFormalizedDocument(FileDescriptor fileDescriptor, DocKind docKind, PackageDoc packageDoc);

    /**
     * Validates outgoing formalized document to its contractor
     *
     * @param fileDescriptor formalized document file descriptor
     * @param docKind        formalized doc kind
     * @param contractor     formalized document contractor
     * @return true if validation success
     */
    boolean validateOutgoingFormalizedDocumentContractor(FileDescriptor fileDescriptor, DocKind docKind,
                                                         Contractor contractor)
            throws ParseException, UnsupportedEncodingException, FileStorageException;
}
