/*
 * Contract for a bean that imports one kind of accounting document from a list element and reports
 * which document kind it produces.
 */
package com.telsaria.thesis.core.accountdocintegration.processor;

import com.telsaria.thesis.core.accountdocintegration.AccountDocImportException;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.DocKind;

import java.util.List;

import org.dom4j.Element;

public interface AccountDocImportProcessor {

    /**
     * Appends each document it creates to createdDocuments, which the caller owns.
     */
    void processElement(Element entityListsElement, List<AccountDoc> createdDocuments) throws AccountDocImportException;

    DocKind getTargetDocKind();

}
