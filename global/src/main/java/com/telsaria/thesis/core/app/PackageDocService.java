/*
 * Declares queries over a package document given its id. These give counts of contained documents
 * in total, registered and unregistered, and checks for active processes on the package or its
 * documents. They also load the contained documents through a caller-supplied native query and
 * test whether a card belongs to a package.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

public interface PackageDocService {

    String NAME = "thesis_PackageDocService";

    /**
     * Counts come back as boxed Long rather than long.
     */
    Long getDocCountInPackageDoc(UUID id);

    Long getUnregisteredDocCountInPackageDoc(UUID id);

    Long getRegisteredDocCountInPackageDoc(UUID id);

    boolean isDocWithActiveProcessInPackageDocExists(UUID id);

    boolean isPackageDocWithActiveProcess(UUID id);

    List<Doc> getDocumentsByPackageDoc(UUID id, String nativeQuery);

    boolean isCardInPackageDoc(Card card);

}
