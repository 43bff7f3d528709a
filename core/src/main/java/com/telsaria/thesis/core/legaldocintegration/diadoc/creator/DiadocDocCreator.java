/*
 * Turns one Diadoc Document into a card; file-storage and I/O failures are passed on to the
 * caller.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc.creator;

import Diadoc.Api.Proto.Documents.DocumentProtos.Document;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.entity.Doc;

import java.io.IOException;

public interface DiadocDocCreator {

    Doc createDoc(Document document) throws FileStorageException, IOException;
}
