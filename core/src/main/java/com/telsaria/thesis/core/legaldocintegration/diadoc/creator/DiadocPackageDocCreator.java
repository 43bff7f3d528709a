/*
 * Contract for building one PackageDoc from a list of Diadoc documents. Both I/O and file-storage
 * failures are passed on to the caller.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.entity.PackageDoc;

import java.io.IOException;
import java.util.List;

public interface DiadocPackageDocCreator {

    PackageDoc createPackageDoc(List<Document> documents) throws IOException, FileStorageException;
}
